/* Stand-in for WebSphere's admin client factory (com.ibm.websphere.management.AdminClientFactory): connects to the
 * server whose end point the connector properties name - host and port of its SOAP_CONNECTOR_ADDRESS (type SOAP) or
 * BOOTSTRAP_ADDRESS (type RMI) - found in the serverindex.xml documents of this process's cell in the repository
 * (ConfigRepositoryFactory). ConnectorException when no server of the cell is configured there; whether that server
 * is up shows when the client is used (AdminClient.isAlive, getServerMBean). */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.websphere.models.config.ipc.EndPoint;
import com.ibm.websphere.models.config.serverindex.NamedEndPoint;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.resource.WASResourceSetImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

import java.util.Collections;
import java.util.Properties;

/**
 * Only host, port and type steer the lookup here: credentials and other connector properties are
 * copied into the client but never checked, while the real factory uses them to authenticate its
 * connection. Any type but RMI is treated as SOAP. The first end point whose port matches and
 * whose host is "*" or the requested host, ignoring case, picks the node and server, so two
 * servers on one port resolve to whichever the repository lists first.
 */
public class AdminClientFactory {
    public static AdminClient createAdminClient(Properties props) throws ConnectorException {
        String host = props.getProperty("host"), port = props.getProperty("port");
        String endPointName = endPointName(props.getProperty("type"));
        String cell = AdminServiceFactory.getAdminService().getCellName();
        ConfigRepository repository = ConfigRepositoryFactory.getConfigRepository();
        if (repository != null && host != null && port != null) {
            for (String nodeUri : repository.listResourceNames("cells/" + cell + "/nodes", 2, 1)) {
                ServerIndex index = serverIndex(repository, nodeUri);
                if (index == null) continue;
                for (Object e : index.getServerEntries()) {
                    ServerEntry entry = (ServerEntry) e;
                    EndPoint ep = endPoint(entry, endPointName);
                    if (ep != null && port.equals(Integer.toString(ep.getPort()))
                            && (ep.getHost().equals("*") || ep.getHost().equalsIgnoreCase(host))) {
                        return new AdminClient(props, nodeUri.substring(nodeUri.lastIndexOf('/') + 1), entry.getServerName());
                    }
                }
            }
        }
        throw new ConnectorException("no server of cell " + cell + " at " + host + ":" + port + " (" + endPointName + ")");
    }

    // the SOAP connector properties of a server of the cell, or null when its serverindex has no such end point
    static Properties soapProperties(String cell, String node, String server) throws ConnectorException {
        ConfigRepository repository = ConfigRepositoryFactory.getConfigRepository();
        ServerIndex index = repository == null ? null : serverIndex(repository, "cells/" + cell + "/nodes/" + node);
        if (index == null) return null;
        for (Object e : index.getServerEntries()) {
            ServerEntry entry = (ServerEntry) e;
            EndPoint ep = entry.getServerName().equals(server) ? endPoint(entry, endPointName("SOAP")) : null;
            if (ep != null) {
                Properties props = new Properties();
                props.setProperty("host", ep.getHost());
                props.setProperty("port", Integer.toString(ep.getPort()));
                props.setProperty("type", "SOAP");
                return props;
            }
        }
        return null;
    }

    private static String endPointName(String type) {
        return "RMI".equals(type) ? "BOOTSTRAP_ADDRESS" : "SOAP_CONNECTOR_ADDRESS";
    }

    private static EndPoint endPoint(ServerEntry entry, String name) {
        for (Object n : entry.getSpecialEndpoints()) {
            if (name.equals(((NamedEndPoint) n).getEndPointName())) return ((NamedEndPoint) n).getEndPoint();
        }
        return null;
    }

    private static ServerIndex serverIndex(ConfigRepository repository, String nodeUri) throws ConnectorException {
        String uri = nodeUri + "/serverindex.xml";
        try {
            DocumentContentSource document = repository.extract(uri);
            if (document == null) return null;
            Resource resource = new WASResourceSetImpl().createResource(URI.createFileURI(uri));
            resource.load(document.getSource(), Collections.emptyMap());
            return (ServerIndex) resource.getContents().get(0);
        } catch (Exception e) {
            throw new ConnectorException("cannot read " + uri, e);
        }
    }
}
