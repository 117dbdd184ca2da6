/*
 * Static helpers that read cell configuration from the configuration repository and reach other
 * processes over admin connections. Configuration documents are addressed by repository paths
 * built from cell, node, cluster, node-group or server names. Most of them are parsed through
 * getTopLevelWCCMObject, which reads the local repository, or getRemoteTopLevelWCCMObject, which
 * reads a given remote one. Admin clients are built from the SOAP or RMI endpoints listed in a
 * node's serverindex.xml and kept in one shared cache that is locked on the map itself.
 * getMaxHeapSize tries a chain of sources in turn: server variables, server.xml, a running JVM
 * MBean, then launcher properties files. The cell name and process type are read once when the
 * class loads and are shared by the methods that list cell contents.
 */
package com.ibm.ws.xd.admin.utils;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.exception.RepositoryException;
import com.ibm.websphere.management.metadata.ManagedObjectMetadataAccessorFactory;
import com.ibm.websphere.management.metadata.ManagedObjectMetadataHelper;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.websphere.management.repository.client.ConfigRepositoryClientFactory;
import com.ibm.websphere.models.config.ipc.EndPoint;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.websphere.models.config.processexec.JavaProcessDef;
import com.ibm.websphere.models.config.processexec.JavaVirtualMachine;
import com.ibm.websphere.models.config.processexec.ProcessDef;
import com.ibm.websphere.models.config.security.Security;
import com.ibm.websphere.models.config.serverindex.NamedEndPoint;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.websphere.models.config.topology.cluster.ServerCluster;
import com.ibm.websphere.models.config.topology.nodegroup.NodeGroup;
import com.ibm.websphere.models.config.topology.nodegroup.NodeGroupMember;
import com.ibm.websphere.models.config.variables.VariableMap;
import com.ibm.websphere.models.config.variables.VariableSubstitutionEntry;
import com.ibm.websphere.resource.WASResourceSetImpl;
import com.ibm.ws.mbean.util.MBeanHelper;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.ws.util.DMgrInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Holds no instance state: every field and method is static, so the client cache and the cell and
 * process values below are shared by all callers in the process.
 */
public class ConfigUtils
{
    //Defaults
    public static final int DEFAULT_JBOSS_MAX_HEAP_SIZE = 512;
    /**
     * These defaults, together with the one declared above, are used only by
     * getMaxHeapSizeForNonWASServers, when a server's variables.xml has no usable
     * SERVER_MAX_HEAP_SIZE entry. getMaxHeapSize returns that value unchanged.
     */
    public static final int DEFAULT_WEBLOGIC_MAX_HEAP_SIZE = 400;
    public static final int DEFAULT_TOMCAT_MAX_HEAP_SIZE = 64;
    public static final int DEFAULT_WASCE_MAX_HEAP_SIZE = 64;
    public static final int DEFAULT_WASAPP_MAX_HEAP_SIZE = 512;

    /**
     * Server types checked by isNonWASServer. A type in this list skips the server.xml and MBean
     * lookups in getMaxHeapSize. Arrays.asList gives a fixed-size list, so calling add on it at
     * run time throws UnsupportedOperationException. PHP_SERVER and CUSTOMHTTP_SERVER are listed
     * but have no default branch in getMaxHeapSizeForNonWASServers, so they get 0 when their
     * variable is missing.
     */
    public static final List NON_WAS_SERVERS = Arrays.asList(new String[]{"WASAPP_SERVER", "PHP_SERVER",
            "TOMCAT_SERVER", "WEBLOGIC_SERVER", "JBOSS_SERVER", "WASCE_SERVER", "APACHE_SERVER", "CUSTOMHTTP_SERVER"});

    /**
     * Symbolic name of the variables.xml entry that getMaxHeapSizeForNonWASServers parses as an
     * integer heap size.
     */
    public static final String SERVER_MAX_HEAP_SIZE = "SERVER_MAX_HEAP_SIZE";

    /**
     * Captured once at class load from this process's AdminService. Paths built from it always
     * point into the local cell, unlike the methods that take a cell argument or use
     * ServerKey.cellName.
     */
    private static String cellName = AdminServiceFactory.getAdminService().getCellName();

    /**
     * Also read at class load. The node-group, node and server listing methods compare it with
     * "DeploymentManager" to choose how, or whether, to read the repository.
     */
    private static String processType = AdminServiceFactory.getAdminService().getProcessType();

    /**
     * Shared by both getAdminClient overloads and guarded by synchronizing on the map itself. Keys
     * are either serverKey.toString() + "_" + connectorType or a bare node name. An entry is
     * removed only when isAlive throws on a later lookup; otherwise a client stays cached for the
     * life of the process.
     */
    private static final HashMap<String, AdminClient> adminClientCache = new HashMap<String, AdminClient>();

    private static final TraceComponent tc = Tr.register(ConfigUtils.class, null, null);

    

    /**
     * Creates an admin client to a node/server with the endpoint specified 
     *  
     * @param serverKey  server/node key to the node/server whose endpoint will be used 
     * @param connectorType  type of connector to use, supported values are SOAP and RMI. 
     * @return AdminClient  for the server matching the serverKey with the specified endpoint 
     */
    public static AdminClient getAdminClient(ServerKey serverKey, String connectorType)
            throws RepositoryException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "GetAdminClient", new Object[]{serverKey, connectorType});
        }

        AdminClient ac = null;
        // The connector type is part of the key, so SOAP and RMI clients to the same server are
        // cached side by side.
        String cacheKey = serverKey.toString() + "_" + connectorType;

        if (tc.isDebugEnabled())
            Tr.debug(tc, "cacheKey=" + cacheKey);

        // Lookup, liveness check and creation all run under the map's monitor. Two threads asking
        // for the same key therefore cannot both create and cache a client. The cost is that a
        // slow connection attempt blocks every other caller of either overload.
        synchronized (adminClientCache) {
            // first check to see if the client is already cached.
            ac = adminClientCache.get(cacheKey);
            if (ac != null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cached client found. ac=" + ac);
                try {
                    // The boolean result is ignored. Only a thrown ConnectorException marks the
                    // cached client as stale; it is then evicted and a fresh one is built below.
                    ac.isAlive();
                } catch (ConnectorException ce) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "cached client is no longer alive. ac=" + ac);
                    // The monitor is already held by the enclosing block, so this inner block
                    // simply re-enters it and adds no further exclusion.
                    synchronized (adminClientCache) {
                        adminClientCache.remove(cacheKey);
                        ac = null;
                    }
                }
            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cached client not found.");
            }

            // A null from privateGetAdminClient is not cached. A server with no matching endpoint,
            // or one whose connection failed, is therefore retried on every call.
            if (ac == null) {
                //cached client not found or no longer valid,
                //get new client
                ac = privateGetAdminClient(serverKey, connectorType);
                if (ac != null) {
                    adminClientCache.put(cacheKey, ac);
                }
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getAdminClient", ac);
        }
        return ac;
    }

    /**
     * Returns an admin client to the node agent of a node, using its SOAP endpoint 
     *  
     * @param String nodeName Node name whose node agent endpoint will be used 
     * @return AdminClient  for the node agent of the node, or null if none could be created 
     */
    public static AdminClient getAdminClient(String nodeName) throws RepositoryException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getAdminClient", new Object[]{nodeName});
        }

        AdminClient ac = null;
        // Keyed by the bare node name. The cached client connects to that node's node agent over
        // SOAP, as built by privateGetAdminClient(String).
        String cacheKey = nodeName;
        if (tc.isDebugEnabled())
            Tr.debug(tc, "cacheKey=" + cacheKey);

        synchronized (adminClientCache) {
            // first check to see if the client is already cached.
            ac = adminClientCache.get(cacheKey);
            if (ac != null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cached client found. ac=" + ac);
                try {
                    // As in the other overload, only a thrown ConnectorException evicts the entry;
                    // the return value is not consulted.
                    ac.isAlive();
                } catch (ConnectorException ce) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "cached client is no longer alive. ac=" + ac);
                    synchronized (adminClientCache) {
                        adminClientCache.remove(cacheKey);
                        ac = null;
                    }
                }
            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cached client not found.");
            }

            if (ac == null) {
                //cached client not found or no longer valid,
                //get new client
                ac = privateGetAdminClient(nodeName);
                if (ac != null) {
                    adminClientCache.put(cacheKey, ac);
                }
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getAdminClient", ac);
        }
        return ac;
    }

    /**
     * Performs actual retrieval of client
     * 
     */
    private static AdminClient privateGetAdminClient(ServerKey serverKey, String connectorType)
            throws RepositoryException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "privateGetAdminClient", new Object[]{serverKey, connectorType});
        }

        AdminClient ac = null;

        String host = null;
        int port = -1;

        // The host and port come from the node's serverindex.xml, which lists each server on the
        // node with its named special endpoints, rather than from the running process.
        String serverIndexPath = "cells/" + serverKey.cellName + "/nodes/" + serverKey.nodeName
                + "/serverindex.xml";
        ServerIndex serverIndex = (ServerIndex) getTopLevelWCCMObject(serverIndexPath);
        Iterator it = serverIndex.getServerEntries().iterator();
        // Only the first entry whose name equals serverKey.serverName is examined. The outer break
        // after the inner loop stops the scan there, even if that entry lacked the wanted
        // endpoint; port then stays -1.
        for (ServerEntry serverEntry; it.hasNext();) {
            serverEntry = (ServerEntry) it.next();
            if (serverEntry.getServerName().equals(serverKey.serverName)) {
                Iterator endPointsIter = serverEntry.getSpecialEndpoints().iterator();
                for (NamedEndPoint namedEndPoint; endPointsIter.hasNext();) {
                    namedEndPoint = (NamedEndPoint) endPointsIter.next();
                    // SOAP maps to the SOAP_CONNECTOR_ADDRESS endpoint and RMI to
                    // BOOTSTRAP_ADDRESS. Any other type returns null at once, but that branch runs
                    // only when the matching server entry has at least one special endpoint.
                    // Otherwise the loop never runs and the port check below returns null anyway.
                    if (connectorType.equals("SOAP")) {
                        if (namedEndPoint.getEndPointName().equals("SOAP_CONNECTOR_ADDRESS")) {
                            EndPoint ep = namedEndPoint.getEndPoint();
                            host = ep.getHost();
                            port = ep.getPort();
                            break;
                        }
                    } else if (connectorType.equals("RMI")) {
                        if (namedEndPoint.getEndPointName().equals("BOOTSTRAP_ADDRESS")) {
                            EndPoint ep = namedEndPoint.getEndPoint();
                            host = ep.getHost();
                            port = ep.getPort();
                            break;
                        }
                    } else {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Unsupported connector type supplied = " + connectorType + ". Supported types are: " + "RMI" + ", " + "SOAP");
                        if (tc.isEntryEnabled()) {
                            Tr.exit(tc, "getAdminClient", ac);
                        }
                        return ac;
                    }
                }
                break;
            }
        }

        // -1 is the not-found marker. For example, a server entry without SOAP_CONNECTOR_ADDRESS
        // when SOAP was asked for leaves port at -1, and no client is attempted.
        if (port != -1) {
            Properties connProps = new Properties();
            connProps.put("host", host);
            connProps.put("port", Integer.toString(port));
            connProps.put("type", connectorType);
            // # tell the connector that it is running on server
            connProps.put("isInternal", "true");
            // The securityEnabled flag comes from the cell security setting reported by this
            // process's ContextManagerFactory instance.
            connProps.put("securityEnabled", Boolean.toString(ContextManagerFactory.getInstance().isCellSecurityEnabled()));
            try {
                // A ConnectorException from the factory is logged under debug and swallowed.
                // Callers therefore see null both for a missing endpoint and for a failed
                // connection. RepositoryException and IOException from reading serverindex.xml
                // still propagate.
                ac = AdminClientFactory.createAdminClient(connProps);
            } catch (ConnectorException ce) {
                //don't throw exception - return null
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Unable to retreive adminclient with properties = " + connProps + " Exception =" + ce.getMessage(), ce);
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "privateGetAdminClient", ac);
        }
        return ac;
    }

    /**
     * Creates properties for a connection to a node/server with the endpoint specified 
     *
     * @param serverKey  server/node key to the node/server whose endpoint will be used 
     * @param connectorType  type of connector to use, supported values are SOAP and RMI. 
     * @return Properties that can be used by the ConnectorFactory to create a connection 
     *          to the endpoint specified.
     */

    public static Properties getServerConnectionProperties(ServerKey serverKey, String connectorType)
            throws RepositoryException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getServerConnectionProperties", new Object[]{serverKey, connectorType});
        }

        Properties connProps = null;
        String host = null;
        int port = -1;

        String serverIndexPath = "cells/" + serverKey.cellName + "/nodes/" + serverKey.nodeName
                + "/serverindex.xml";
        // Uses the same endpoint search as privateGetAdminClient(ServerKey, String), with the same
        // first-matching-entry and unsupported-type behaviour, but it stops after building the
        // connection properties. getMaxHeapSize uses it to open a remote repository client to the
        // deployment manager.
        ServerIndex serverIndex = (ServerIndex) getTopLevelWCCMObject(serverIndexPath);
        Iterator it = serverIndex.getServerEntries().iterator();
        for (ServerEntry serverEntry; it.hasNext();) {
            serverEntry = (ServerEntry) it.next();
            if (serverEntry.getServerName().equals(serverKey.serverName)) {
                Iterator endPointsIter = serverEntry.getSpecialEndpoints().iterator();
                for (NamedEndPoint namedEndPoint; endPointsIter.hasNext();) {
                    namedEndPoint = (NamedEndPoint) endPointsIter.next();
                    if (connectorType.equals("SOAP")) {
                        if (namedEndPoint.getEndPointName().equals("SOAP_CONNECTOR_ADDRESS")) {
                            EndPoint ep = namedEndPoint.getEndPoint();
                            host = ep.getHost();
                            port = ep.getPort();
                            break;
                        }
                    } else if (connectorType.equals("RMI")) {
                        if (namedEndPoint.getEndPointName().equals("BOOTSTRAP_ADDRESS")) {
                            EndPoint ep = namedEndPoint.getEndPoint();
                            host = ep.getHost();
                            port = ep.getPort();
                            break;
                        }
                    } else {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Unsupported connector type supplied = " + connectorType + ". Supported types are: " + "RMI" + ", " + "SOAP");
                        if (tc.isEntryEnabled()) {
                            Tr.exit(tc, "getServerConnectionProperties", connProps);
                        }
                        return connProps;
                    }
                }
                break;
            }
        }

        // Null is returned when no endpoint was found. If getMaxHeapSize receives null, it passes
        // it to getRemoteConfigRepository, whose setProperty call throws a NullPointerException
        // that getMaxHeapSize's catch absorbs.
        if (port != -1) {
            connProps = new Properties();
            connProps.put("host", host);
            connProps.put("port", Integer.toString(port));
            connProps.put("type", connectorType);
            // # tell the connector that it is running on server
            connProps.put("isInternal", "true");
            connProps.put("securityEnabled", Boolean.toString(ContextManagerFactory.getInstance().isCellSecurityEnabled()));
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getServerConnectionProperties", connProps);
        }
        return connProps;
    }

    /**
     * Performs actual retrieval of client
     * 
     */
    public static AdminClient privateGetAdminClient(String nodeName) throws RepositoryException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "privateGetAdminClient", new Object[]{nodeName});
        }

        AdminClient ac = null;

        String host = null;
        int port = -1;

        // always use SOAP
        String connectorType = "SOAP";

        // Uses the static cellName, and the connector type is always SOAP whatever the caller
        // wants.
        String serverIndexPath = "cells/" + cellName + "/nodes/" + nodeName
                + "/serverindex.xml";
        ServerIndex serverIndex = (ServerIndex) getTopLevelWCCMObject(serverIndexPath);
        Iterator it = serverIndex.getServerEntries().iterator();
        for (ServerEntry serverEntry; it.hasNext();) {
            serverEntry = (ServerEntry) it.next();
            // Picks the first server entry of type NODE_AGENT instead of matching a name, then
            // takes that entry's SOAP_CONNECTOR_ADDRESS. A node whose index has no node-agent
            // entry yields null, as does an agent without that endpoint.
            if (serverEntry.getServerType().equals("NODE_AGENT")) {
                Iterator endPointsIter = serverEntry.getSpecialEndpoints().iterator();
                for (NamedEndPoint namedEndPoint; endPointsIter.hasNext();) {
                    namedEndPoint = (NamedEndPoint) endPointsIter.next();

                    if (namedEndPoint.getEndPointName().equals("SOAP_CONNECTOR_ADDRESS")) {
                        EndPoint ep = namedEndPoint.getEndPoint();
                        host = ep.getHost();
                        port = ep.getPort();
                        break;
                    } 
                }
                break;
            }
        }

        // The connection properties and error handling match privateGetAdminClient(ServerKey,
        // String): a ConnectorException yields null rather than an exception.
        if (port != -1) {
            Properties connProps = new Properties();
            connProps.put("host", host);
            connProps.put("port", Integer.toString(port));
            connProps.put("type", connectorType);
            // # tell the connector that it is running on server
            connProps.put("isInternal", "true");
            connProps.put("securityEnabled", Boolean.toString(ContextManagerFactory.getInstance().isCellSecurityEnabled()));
            try {
                ac = AdminClientFactory.createAdminClient(connProps);
            } catch (ConnectorException ce) {
                //don't throw exception - return null
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Unable to retreive adminclient with properties = " + connProps + " Exception =" + ce.getMessage(), ce);
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "privateGetAdminClient", ac);
        }
        return ac;
    }

    /**
     * Find cluster, given its name 
     * 
     * @param (String) clusterName 
     * @return (ServerCluster) .. 
     * 
     */
    public static ServerCluster getCluster(String clusterName) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getCluster", clusterName);
        }

        // The cluster document is read from cells/<cell>/clusters/<name>/cluster.xml in the local
        // repository. A repository or I/O failure is logged and becomes a null return, as does a
        // missing document.
        String clusterXML = "cells/" + cellName + "/clusters/"
                + clusterName + "/cluster.xml";
        ServerCluster cluster = null;

        try {
            cluster = (ServerCluster) getTopLevelWCCMObject(clusterXML);
        } catch (RepositoryException re) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "RepositoryException retrievng heapSize = "
                        + re.getMessage(), re);
        } catch (IOException ioe) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "IOException retrievng heapSize = "
                        + ioe.getMessage(), ioe);
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getCluster", cluster);
        }
        return cluster;
    }

    /**
     * Get an array of server keys for the given cluster
     * 
     * @param String clusterName
     * @return ServerKey[] containing key to all cluster members
     */
    public static ServerKey[] getClusterMemberKeys(String clusterName) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getClusterMemberKeys", clusterName);
        }

        // Reads the cell name again instead of using the static field. Both values come from the
        // same AdminService call, so the path points at the local cell either way.
        String cellName = AdminServiceFactory.getAdminService()
                .getCellName();
        ServerKey[] serverKeys = null;

        String clusterXML = "cells/" + cellName + "/clusters/"
                + clusterName + "/cluster.xml";
        ServerCluster cluster = null;

        try {
            cluster = (ServerCluster) getTopLevelWCCMObject(clusterXML);
        } catch (RepositoryException re) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "RepositoryException retrieving cluster = "
                        + re.getMessage(), re);
        } catch (IOException ioe) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "IOException retrievng cluster = "
                        + ioe.getMessage(), ioe);
        }

        // Never returns null: an absent, unreadable or memberless cluster all give an empty array.
        if (cluster == null) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Couldn't find cluster");
            }
            serverKeys = new ServerKey[0];
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "getClusterMemberNamess", serverKeys);
            }
            return serverKeys;
        }

        List memberList = cluster.getMembers();
        if (memberList != null && memberList.size() > 0) {
            serverKeys = new ServerKey[memberList.size()];
            ClusterMember member;
            // Keys keep the order of the cluster's member list and always carry the local cell
            // name. For example, member m1 on node n1 becomes ServerKey(cell, n1, m1).
            for (int i = 0; i < serverKeys.length; i++) {
                member = (ClusterMember) memberList.get(i);
                serverKeys[i] = new ServerKey(cellName, member.getNodeName(),
                        member.getMemberName());
            }
        } else {
            serverKeys = new ServerKey[0];
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getClusterMemberKeys", serverKeys);
        }

        return serverKeys;
    }

    /**
     * Get an array of members for the given cluster
     * 
     * @param String clusterName
     * @return ClusterMember[] containing all cluster members
     */
    public static ClusterMember[] getClusterMembers(String clusterName) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getClusterMembers", clusterName);
        }

        // Same lookup as getClusterMemberKeys, but it returns the configuration member objects
        // themselves, in list order.
        String cellName = AdminServiceFactory.getAdminService()
                .getCellName();
        ClusterMember[] members = null;

        String clusterXML = "cells/" + cellName + "/clusters/"
                + clusterName + "/cluster.xml";
        ServerCluster cluster = null;

        try {
            cluster = (ServerCluster) getTopLevelWCCMObject(clusterXML);
        } catch (RepositoryException re) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "RepositoryException retrievng heapSize = "
                        + re.getMessage(), re);
        } catch (IOException ioe) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "IOException retrievng heapSize = "
                        + ioe.getMessage(), ioe);
        }

        if (cluster == null) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Couldn't find cluster");
            }
            members = new ClusterMember[0];
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "getDynamicClusterMembers", members);
            }
            return members;
        }

        List memberList = cluster.getMembers();
        if (memberList != null && memberList.size() > 0) {
            // toArray copies the references into a new array. Reordering the array leaves the
            // cluster's member list unchanged, but the member objects are shared with the loaded
            // model.
            members = (ClusterMember[]) memberList
                    .toArray(new ClusterMember[memberList.size()]);
        } else {
            members = new ClusterMember[0];
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getClusterMembers", members);
        }

        return members;
    }

    /*
     * Returns the DMGR adminclient.
     */
    public static AdminClient getDMGRAdminClient() throws RepositoryException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getDMGRAdminClient");
        }
        // The AdminService supplies the deployment manager client. An AdminException is logged and
        // yields null, so getDMGRConnectionProperties and the sync methods check for null before
        // use.
        AdminService adminService = AdminServiceFactory.getAdminService();
        AdminClient dmgrAdminClient = null;

        try {
            dmgrAdminClient = adminService.getDeploymentManagerAdminClient();
        } catch (AdminException ce) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "getDMGRAdminClient - connector exception: ", ce.getMessage());
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getDMGRAdminClient", dmgrAdminClient);
        }

        return dmgrAdminClient;
    }

    /*
     * Get the DMGR Connection Propertties for creating adminclients.
     */
    public static Properties getDMGRConnectionProperties() throws RepositoryException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getDMGRConnectionProperties");
        }
        Properties returnProperties = null;

        // Returns the deployment manager client's connector properties, or null when no such
        // client could be obtained.
        AdminClient dmgrAdminClient = getDMGRAdminClient();
        if (dmgrAdminClient != null) {
            returnProperties = dmgrAdminClient.getConnectorProperties();
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getDMGRConnectionProperties", returnProperties);
        }

        return returnProperties;
    }

    /*
     * Returns a booleon value indicating whether or not the given node is the node of the current process
     */
    public static boolean isLocalNode(String node) {
        boolean isLocalNode = false;
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "isLocalNode: " + node);
        }

        // Compares against this process's node name. The match is case-sensitive, and a null
        // argument gives false because String.equals(null) is false.
        AdminService adminService = AdminServiceFactory.getAdminService();
        String nodeName = adminService.getNodeName();
        if (nodeName.equals(node)) {
            isLocalNode = true;
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "isLocalNode: " + isLocalNode);
        }
        return isLocalNode;
    }

    /**
     * Get JVM max heap size for a Server 
     * @param (String) cell, node, server 
     * @return (int) max heap size 
     * 
     */
    public static int getMaxHeapSize(String cell, String node, String server) {
        // Passes false for checkOnlyLocalcell, so a remote node may be reached through the
        // deployment manager and its node agent.
        return getMaxHeapSize(cell, node, server, false);
    }

    /**
     * Get JVM max heap size for a Server 
     * @param (String) cell, node, server 
     * @param (boolean) checkOnlyLocalcell if true, no remote connection is made 
     * @return (int) max heap size 
     * 
     */
    public static int getMaxHeapSize(String cell, String node, String server, boolean checkOnlyLocalcell) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getMaxHeapSize",
                    new Object[]{node, server});
        }

        // if not found, return intMax as default
        int heapSize = Integer.MAX_VALUE;
        String serverXML = "cells/" + cell + "/nodes/" + node + "/servers/" + server + "/server.xml";
        Server serverWCCM = null;
        String osName = null;

        // The server type comes from serverindex.xml. Types listed in NON_WAS_SERVERS return early
        // with the variable-based value and skip every JVM lookup below. A failed type lookup
        // gives null, which is not in the list, so such a server continues down the server.xml
        // path.
        String serverType = getServerType(cell, node, server);
        if (isNonWASServer(serverType)) {
            return getMaxHeapSizeForNonWASServers(serverType, cell, node, server);
        }

        boolean localNode = ConfigUtils.isLocalNode(node);

        // serverWCCM is still null here, so this branch runs exactly when the node is local. On
        // the local node, server.xml is read from this process's own repository first.
        if (serverWCCM == null && localNode) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "The specified node "
                        + node
                        + " is the local node, so getting WCCM top level object for " + serverXML + " using the local repository.");
            }
            try {
                serverWCCM = (Server) ConfigUtils.getTopLevelWCCMObject(serverXML);
            } catch (Exception ex) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "getTopLevelWCCMObject: " + ex.getMessage());
            }
        }

        // Reached when the node is remote or the local read failed. A deployment manager process
        // reads server.xml from its own repository. Any other process, unless checkOnlyLocalcell
        // is set, asks DMgrInfo for the deployment manager's node and server names, builds SOAP
        // connection properties from its serverindex entry, and reads server.xml through a remote
        // repository client.
        if (serverWCCM == null) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Trying DMGR repository");
            try {
                if (AdminServiceFactory.getAdminService().getProcessType().equals(
                        "DeploymentManager")) {
                    serverWCCM = (Server) ConfigUtils.getTopLevelWCCMObject(serverXML);
                } else if (checkOnlyLocalcell == false) {
                    String[] dmgrNodeAndServer = DMgrInfo.getDMgrNodeAndServerName(cell);
                    ServerKey dmgrServerKey = new ServerKey(cell, dmgrNodeAndServer[0], dmgrNodeAndServer[1]);
                    Properties connProps = ConfigUtils.getServerConnectionProperties(dmgrServerKey, "SOAP");
                    serverWCCM = (Server) ConfigUtils.getRemoteTopLevelWCCMObject(
                            ConfigUtils.getRemoteConfigRepository(connProps),
                            serverXML);
                }
            } catch (Exception ex) {
                // Any failure here, including null connection properties, leaves serverWCCM null
                // and falls through to the MBean lookup.
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "DMGR - getRemoteTopLevelWCCMObject: " + ex.getMessage());
            }
        }

        if (serverWCCM != null) {
            // JVM settings may hang off the single process definition or, when that is absent, off
            // the first JavaProcessDef in the processDefinitions list. Other kinds of process
            // definition in that list are skipped.
            ProcessDef processDef = serverWCCM.getProcessDefinition();
            if (processDef == null) {
                Tr.debug(tc, "Could not get JavaProcessDefintion resource, trying ProcessDefinitions");
                List processDefs = serverWCCM.getProcessDefinitions();
                Iterator iter = processDefs.iterator();

                while (iter.hasNext()) {
                    Object obj = iter.next();
                    if (obj instanceof JavaProcessDef) {
                        if (tc.isDebugEnabled()) {
                            Tr.debug(tc, "Got JavaProcessDefinition.");
                        }
                        processDef = (JavaProcessDef) obj;
                        break;
                    }
                }
            }

            if (processDef != null) {
                // Scans the definition's contained objects for a JavaVirtualMachine whose maximum
                // heap is explicitly set. A JVM entry with the attribute unset is not treated as a
                // limit, so the scan continues and may fall through to the MBean lookup.
                Iterator iter = processDef.eContents().iterator();
                JavaVirtualMachine jvmDef = null;
                while (iter.hasNext()) {
                    Object next = iter.next();
                    if (next instanceof JavaVirtualMachine) {
                        jvmDef = (JavaVirtualMachine) next;
                        if (jvmDef.isSetMaximumHeapSize()) {
                            heapSize = jvmDef.getMaximumHeapSize();
                            break;
                        }
                    }
                }
            }
        }

        // Heap size not found in server.xml.
        // Read the node's OS from node-metadata and ask the server's JVM MBean
        if (heapSize == Integer.MAX_VALUE) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Maximum heap size not found in server.xml. " +
                        "Trying to access server's JVM mBean.");
            }

            try {
                // node-metadata.properties is read from this process's repository, and its OS
                // property chooses both the MBean attribute and the launcher file later on. A
                // missing document makes load throw, which lands in the catch below. A missing OS
                // property leaves osName null, which also skips the properties fallback below.
                String metaData = "cells/" + cell + "/nodes/" + node + "/node-metadata.properties";
                Properties metaProps = new Properties();
                ConfigRepository configRepository = ConfigRepositoryFactory.getConfigRepository();
                metaProps.load(getRemoteConfigFile(configRepository, metaData));
                osName = metaProps.getProperty("com.ibm.websphere.nodeOperatingSystem");

                heapSize = getMaxHeapSizeFromJVMMbean(cell, node, server, localNode, osName, checkOnlyLocalcell);
            } catch (Exception ex) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Failed to get maximum heap size from server's JVM mBean: " + ex.getMessage());
            }
        }

        // Check the heap size defined in the system properties file
        if ((heapSize == Integer.MAX_VALUE) && osName != null) {
            // Last resort: the launcher default for the node's OS family. If that also fails, the
            // method returns Integer.MAX_VALUE, which here means no limit was found.
            heapSize = getOsMaxHeapSize(osName.toLowerCase());
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getMaxHeapSize", new Integer(heapSize));
        }
        return heapSize;
    }

    /**
     * Asks a running JVM MBean for its maximum heap, either locally through this process's
     * AdminService or remotely through a cached SOAP client to the node's server named nodeagent.
     * Returns Integer.MAX_VALUE when no matching MBean is registered, or when the node is remote
     * and checkOnlyLocalcell is set. Failures to query, invoke or parse propagate to
     * getMaxHeapSize.
     */
    private static int getMaxHeapSizeFromJVMMbean(String cell, String node, String server, boolean localNode, String os, boolean checkOnlyLocalcell)
            throws Exception {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getMaxHeapSizeFromJVMMbean", new Object[]{cell, node, server, os});
        }

        int heapSize = Integer.MAX_VALUE;
        // The wildcard pattern matches a JVM MBean for the given node and process in any domain,
        // with any extra keys. Only the first name in the result set is used.
        ObjectName jvmObjName = new ObjectName("*:type=JVM,node=" + node + ",process=" + server + ",*");

        if (localNode) {
            AdminService adminService = AdminServiceFactory.getAdminService();
            Set mbeans = adminService.queryNames(jvmObjName, null);
            // For OS names with the prefix checked here, the limit is read as a system property
            // and divided by 1024, so 524288 becomes 512. Otherwise the maxMemory attribute is
            // divided by 1024*1024, so 536870912 becomes 512. Both values arrive as strings and
            // are parsed.
            if (os.startsWith("os400")) {
                // For iSeries, heap size is a system property
                if (mbeans.size() > 0) {
                    String maxHeapStr = (String) adminService.invoke((ObjectName) mbeans.iterator().next(), "getProperty",
                            new Object[]{"os400.gc.heap.size.max"}, new String[]{String.class.getName()});
                    heapSize = Integer.parseInt(maxHeapStr) / 1024;
                }
            } else {
                if (mbeans.size() > 0) {
                    String maxHeapStr = (String) adminService.getAttribute((ObjectName) mbeans.iterator().next(),
                            "maxMemory");
                    heapSize = (int) (Long.parseLong(maxHeapStr) / (1024 * 1024));
                }
            }
        } else {
            if (checkOnlyLocalcell == false) {

                // The node agent's MBean server is queried for the target server's JVM MBean. A
                // null client fails on queryNames, and that exception reaches getMaxHeapSize's
                // catch.
                AdminClient remoteAdminClient = getAdminClient(new ServerKey(cell, node, "nodeagent"), "SOAP");
                Set mbeans = remoteAdminClient.queryNames(jvmObjName, null);
                if (os.startsWith("os400")) {
                    // For iSeries, heap size is a system property
                    if (mbeans.size() > 0) {
                        // Same conversion as the local branch: the property is divided by 1024,
                        // and maxMemory by 1024*1024.
                        String maxHeapStr = (String) remoteAdminClient.invoke((ObjectName) mbeans.iterator().next(), "getProperty", new Object[]{"os400.gc.heap.size.max"}, new String[]{String.class.getName()});
                        heapSize = Integer.parseInt(maxHeapStr) / 1024;
                    }
                } else {
                    if (mbeans.size() > 0) {
                        String maxHeapStr = (String) remoteAdminClient.getAttribute((ObjectName) mbeans.iterator().next(), "maxMemory");
                        heapSize = (int) (Long.parseLong(maxHeapStr) / (1024 * 1024));
                    }
                }

            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getMaxHeapSizeFromJVMMbean", new Integer(heapSize));
        }
        return heapSize;
    }

    /**
     * A null type is not in the list, so it returns false.
     */
    private static boolean isNonWASServer(String serverType) {
        if (NON_WAS_SERVERS.contains(serverType)) {
            return true;
        }
        return false;
    }

    private static int getMaxHeapSizeForNonWASServers(String serverType, String cell, String node, String server) {
        String signature = "ConfigUtils.getMaxHeapSizeForNonWASServers: ";
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, signature + "serverType=" + serverType + ", cellName=" + cell + ", nodeName=" + node + ", serverName=" + server);
        }

        int heapMaxSize = 0;
        // The server's variables.xml is read only from the local repository. Unlike server.xml in
        // getMaxHeapSize, there is no deployment manager fallback.
        String variablesXML = new StringBuffer("cells/").append(cell).append(
                "/nodes/").append(node).append("/servers/").append(server).append(
                "/variables.xml").toString();

        try {
            VariableMap variables = (VariableMap) getTopLevelWCCMObject(variablesXML);
            if (null != variables) {
                Iterator entries = variables.getEntries().iterator();
                // No break: if SERVER_MAX_HEAP_SIZE appears more than once, the last entry parsed
                // wins. A non-numeric value such as 1g, or an entry with no value, throws
                // NumberFormatException out of the loop and keeps whatever was parsed before.
                while (entries.hasNext()) {
                    VariableSubstitutionEntry entry = (VariableSubstitutionEntry) entries.next();
                    if (ConfigUtils.SERVER_MAX_HEAP_SIZE.equals(entry.getSymbolicName())) {
                        heapMaxSize = Integer.parseInt(entry.getValue());
                    }
                }
            }
        } catch (RepositoryException re) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, new StringBuilder(signature).append(
                        "Failed to get value of the '").append(
                        ConfigUtils.SERVER_MAX_HEAP_SIZE).append("' variable.").toString(), re.getMessage());
            }
        } catch (IOException ioe) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, new StringBuilder(signature).append(
                        "Failed to get value of the '").append(
                        ConfigUtils.SERVER_MAX_HEAP_SIZE).append("' variable.").toString(), ioe.getMessage());
            }
        } catch (NumberFormatException nfe) {
            if (tc.isDebugEnabled())
                Tr.debug(tc,
                        new StringBuilder(signature).append("Non integer value set for variable: ").append(
                                ConfigUtils.SERVER_MAX_HEAP_SIZE).toString(), nfe.getMessage());
        }

        // 0 means not configured. Only these types get a default; for example, WASAPP_SERVER gets
        // DEFAULT_WASAPP_MAX_HEAP_SIZE, which is 512. An explicitly configured 0 is also replaced,
        // and types without a branch, such as PHP_SERVER, return 0.
        if (heapMaxSize == 0) {
            if ("WASCE_SERVER".equals(serverType)) {
                heapMaxSize = DEFAULT_WASCE_MAX_HEAP_SIZE;
            } else if ("TOMCAT_SERVER".equals(serverType) || "APACHE_SERVER".equals(serverType)) {
                heapMaxSize = DEFAULT_TOMCAT_MAX_HEAP_SIZE;
            } else if ("JBOSS_SERVER".equals(serverType)) {
                heapMaxSize = DEFAULT_JBOSS_MAX_HEAP_SIZE;
            } else if ("WEBLOGIC_SERVER".equals(serverType)) {
                heapMaxSize = DEFAULT_WEBLOGIC_MAX_HEAP_SIZE;
            } else if ("WASAPP_SERVER".equals(serverType)) {
                heapMaxSize = DEFAULT_WASAPP_MAX_HEAP_SIZE;
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, signature + "rc=" + heapMaxSize);
        }

        return heapMaxSize;
    }

    /**
     * Wraps getServerType(ServerKey) and turns its checked exceptions into a null result, which
     * getMaxHeapSize then treats as a non-listed type.
     */
    private static String getServerType(String cell, String node, String server) {
        String serverType = null;
        try {
            serverType = getServerType(new ServerKey(cell, node, server));
        } catch (RepositoryException re) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Failed to get server type for server: " + server, re.getMessage());
            }
        } catch (IOException ioe) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Failed to get server type for server: " + server, ioe.getMessage());
            }
        }

        return serverType;
    }

    /**
      * Read OS system properties and get max heap for this node's OS. 
      * Falls back to the main system launch properties file.
      */
    static int getOsMaxHeapSize(String nodeOS) {
        String signature = "ConfigUtils.getOsMaxHeapSize: ";
        int maxHeap = Integer.MAX_VALUE;

        if (tc.isEntryEnabled())
            Tr.entry(tc, signature + "os =" + nodeOS);

        // A major version of 7 or more selects properties/systemlaunch/ as the root. getWASVersion
        // falls back to 6, so an unreadable version selects the plain properties/ root.
        String rootPropName = "properties/";
        if (ConfigUtils.getWASVersion() >= 7) {
            rootPropName = "properties/systemlaunch/";
        }

        // load System launch props file
        try {
            Properties sysLaunchProps = new Properties();
            // The files are looked up as class-path resources: first through the thread's context
            // loader, then through this class's own loader when the context loader is null.
            ClassLoader theClassLoader = Thread.currentThread().getContextClassLoader();
            if (theClassLoader == null) {
                // use the classloader of the current class
                theClassLoader = ConfigUtils.class.getClassLoader();
            }

            // HP uses the first 2 chars of the OS name, others the first 3
            if (nodeOS.startsWith("hp")) {
                nodeOS = nodeOS.substring(0, 2);
                // add IA64 for HP IA64 systems
                if (System.getProperty("os.arch").startsWith("IA64")) {
                    // The suffix depends on os.arch of this JVM, not of the node whose OS name was
                    // passed in.
                    nodeOS += "IA64";
                }
            } else {
                // Longer names are cut to three characters and shorter ones kept whole. For
                // example, abcdef becomes abc, giving
                // properties/systemlaunch/abc.systemlaunch.properties when the version is 7 or
                // more.
                if (nodeOS.length() > 3) {
                    nodeOS = nodeOS.substring(0, 3);
                }
            }
            String root = rootPropName + nodeOS + ".systemlaunch.properties";
            InputStream sysprops = theClassLoader.getResourceAsStream(root);

            if (sysprops != null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, signature + "got input stream to os specific systemlaunch.properties " + root);
                sysLaunchProps.load(sysprops);
            }

            // fire if os file not found or if it doesn't contain max heap
            if ((sysprops == null) || (!sysLaunchProps.containsKey("com.ibm.websphere.management.launcher.defaultMaxHeapSize"))) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, signature + "Either os specific systemlaunch.properties is "
                            + "not there or does not contain max heap size property." + " Will use systemlaunch.properties file");
                // The generic file is loaded into the same Properties object, adding to any keys
                // already read from the OS-specific file. If this resource is missing too, load
                // receives null and throws, and the catch below keeps Integer.MAX_VALUE.
                root = rootPropName + "systemlaunch.properties";
                sysLaunchProps.load(theClassLoader.getResourceAsStream(root));
            }

            // check, and parse
            if (sysLaunchProps.containsKey("com.ibm.websphere.management.launcher.defaultMaxHeapSize")) {
                String memVal = sysLaunchProps.getProperty("com.ibm.websphere.management.launcher.defaultMaxHeapSize");
                if (memVal != null) {
                    // The value is parsed as a launcher option: for -Xmx512m, the text from index
                    // 4 up to the last 'm' is 512. A value in any other form makes substring or
                    // parseInt throw, which ends in the catch with Integer.MAX_VALUE.
                    String memString = memVal.substring(4, memVal.lastIndexOf('m'));
                    maxHeap = Integer.parseInt(memString);
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, signature + "got max heap from sys properties file : " + maxHeap);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, signature + "max heap property existed but was null, this must be an unbounded heap");
                    maxHeap = Integer.MAX_VALUE;
                }

            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, signature + "properites file did not contain max heap, will assume " + "unbounded hard coded default of : " + Integer.MAX_VALUE);
                maxHeap = Integer.MAX_VALUE;
            }
        } catch (Exception ex) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, signature + "could not get startup heap from system properties : " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, signature + "rc=" + maxHeap);

        return maxHeap;
    }

    /**
      * Returns the major WebSphere version of the current node, or 6 if it
      * cannot be determined.
      */
    private static int getWASVersion() {

        String signature = "ConfigUtils.getWASVersion: ";
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, signature);
        }

        int wasDotVersion = 6; // default when the version cannot be read

        try {
            AdminService adminService = AdminServiceFactory.getAdminService();
            String currentNode = adminService.getNodeName();

            Properties props = new Properties();
            // The node's base product version is read through a metadata accessor created with
            // empty properties.
            ManagedObjectMetadataHelper managedObjectHelper = new ManagedObjectMetadataHelper(ManagedObjectMetadataAccessorFactory.createAccessor(props));
            String version = managedObjectHelper.getNodeBaseProductVersion(currentNode);
            String[] split = version.split("[.]");
            wasDotVersion = Integer.valueOf(split[0]);
        } catch (Exception ex) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, signature + "could not get WebSphere ND version. " + ex.getMessage());
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, signature + "rc = " + wasDotVersion);
        }

        return wasDotVersion;
    }

    /**
      * Returns the WebSphere version of the current node as an int array,
      * one element per dot-separated part, or null if it cannot be read.
      */
    public static int[] getWASVersionInts() {

        String signature = "ConfigUtils.getWASVersion: ";
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, signature);
        }

        int[] wasDotVersion = null;
        try {
            AdminService adminService = AdminServiceFactory.getAdminService();
            String currentNode = adminService.getNodeName();

            Properties props = new Properties();
            ManagedObjectMetadataHelper managedObjectHelper = new ManagedObjectMetadataHelper(ManagedObjectMetadataAccessorFactory.createAccessor(props));
            String version = managedObjectHelper.getNodeBaseProductVersion(currentNode);

            String[] split = version.split("[.]");
            wasDotVersion = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                wasDotVersion[i] = Integer.valueOf(split[i]);
            }

            Tr.exit(tc, signature + version);

        } catch (Exception ex) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, signature + "could not get WebSphere ND version. " + ex.getMessage());
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, signature + "null");
            }
            wasDotVersion = null;
        }

        return wasDotVersion;
    }

    /**
     * Get a list of node group names (as strings) for the current cell. 
     * 
     * @return (String[]) containing nodegroup names in this cell 
     */
    public static String[] getNodeGroupsInCell() {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getNodeGroupsInCell");
        }

        String[] nodeGroups = null;
        ConfigRepository configRepository = ConfigRepositoryFactory.getConfigRepository();

        // Node groups are listed only in a deployment manager process. Anywhere else the method
        // returns an empty array without reading the repository.
        if (processType.equals("DeploymentManager")) {
            String nodeGroupPath = "cells/" + cellName + "/nodegroups/";
            String[] allNodeGroups = configRepository.listResourceNames(nodeGroupPath, 2, 1);

            if (allNodeGroups != null && allNodeGroups.length > 0) {
                nodeGroups = new String[allNodeGroups.length];
                for (int i = 0; i < allNodeGroups.length; i++) {
                    // Each listed resource name is cut after its last slash, so a name ending in
                    // nodegroups/ng1 becomes ng1.
                    nodeGroups[i] = allNodeGroups[i].substring(
                            allNodeGroups[i].lastIndexOf('/') + 1,
                            allNodeGroups[i].length());
                }
            }
        }

        if (nodeGroups == null)
            nodeGroups = new String[0];

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getNodeGroupsInCell");
        }

        return nodeGroups;
    }

    /**
     * Get a list of cluster names (as strings) for the current cell. 
     * 
     * @return (String[]) for clusterNames in this cell 
     */
    public static String[] getClustersInCell() {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getClustersInCell");
        }
        String[] clusters = null;
        ConfigRepository configRepository = ConfigRepositoryFactory.getConfigRepository();
        String clustersPath = "cells/" + cellName + "/clusters/";
        // Unlike the node and node-group listings, this runs in any process type, against whatever
        // the local repository holds under the cell's clusters path.
        String[] allClusters = configRepository.listResourceNames(clustersPath, 2, 1);

        if (allClusters != null && allClusters.length > 0) {
            clusters = new String[allClusters.length];
            for (int i = 0; i < allClusters.length; i++) {
                clusters[i] = allClusters[i].substring(
                        allClusters[i].lastIndexOf('/') + 1,
                        allClusters[i].length());
            }
        }

        if (clusters == null)
            clusters = new String[0];

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getClustersInCell");
        }

        return clusters;
    }

    /**
     * Given a nodename, get all clusters that have members on the node.
     * 
     * @param (String) needs a nodename
     * @return (String[]) list of clusters with members on the specified node 
     */
    public static String[] getClustersWithMembersOnNode(String node) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getClustersWithMembersOnNode");
        }

        // Reads one cluster.xml per cluster in the cell, because clusterHasMemberOnNode reloads
        // each member list. The result keeps the order of getClustersInCell.
        String[] allClusters = ConfigUtils.getClustersInCell();

        ArrayList list = new ArrayList(allClusters.length);
        for (int i = 0; i < allClusters.length; i++) {
            String cluster = allClusters[i];
            boolean hasMember = ConfigUtils.clusterHasMemberOnNode(cluster, node);
            if (hasMember == true) {
                list.add(cluster);
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getClustersWithMembersOnNode", list);
        }

        return (String[]) list.toArray(new String[list.size()]);
    }

    /** Checks whether the cluster has at least one member on the node.
     * @param (String) cluster..  , (String) node
     * @return (boolean)  
     */
    public static boolean clusterHasMemberOnNode(String cluster, String node) {

        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "clusterHasMemberOnNode", new Object[]{cluster, node});
        }

        // Stops at the first member whose node name equals the argument. A missing or memberless
        // cluster gives an empty key array and so returns false.
        ServerKey[] keys = ConfigUtils.getClusterMemberKeys(cluster);
        if (keys != null && keys.length > 0) {
            for (int j = 0; j < keys.length; j++) {
                if (keys[j].nodeName.equals(node)) {
                    if (tc.isEntryEnabled()) {
                        Tr.exit(tc, "clusterHasMemberOnNode", Boolean.TRUE);
                    }
                    return true;
                }
            }
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "clusterHasMemberOnNode", Boolean.FALSE);
        }

        return false;
    }

    /**
     * Get a list of node names (as strings) for the current cell. 
     * 
     * @return (String[]) containing node names in the this cell 
     */
    public static String[] getNodesInCell() {

        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getNodesInCell");
        }

        String[] nodes = null;
        ConfigRepository configRepository = ConfigRepositoryFactory.getConfigRepository();
        // only listed on the deployment manager
        if (processType.equals("DeploymentManager")) {
            String nodePath = "cells/" + cellName + "/nodes/";
            // Names are trimmed after their last slash, so the result holds bare node names. In
            // any other process type an empty array is returned.
            String[] cellNodes = configRepository.listResourceNames(nodePath, 2, 1);

            if (cellNodes != null && cellNodes.length > 0) {
                nodes = new String[cellNodes.length];
                for (int i = 0; i < cellNodes.length; i++) {
                    nodes[i] = cellNodes[i].substring(
                            cellNodes[i].lastIndexOf('/') + 1,
                            cellNodes[i].length());
                }
            }
        }
        if (nodes == null)
            nodes = new String[0];

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getNodesInCell");
        }

        return nodes;
    }

    /**
     * Get a list of node names (as strings) for the specified nodegroup
     * 
     * @param nodeGroup for which node names are required
     * @return (String[]) containing nodes names  
     */
    public static String[] getNodesInNodeGroup(NodeGroup nodeGroup) {

        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getNodesInNodeGroup", new Object[]{nodeGroup});
        }

        String[] nodes = null;
        // A null group yields an empty array. Otherwise there is one name per member, in member
        // order, and a node listed twice appears twice.
        if (nodeGroup == null) {
            nodes = new String[0];
        } else {
            List nodeList = nodeGroup.getMembers();
            int count = nodeList.size();
            nodes = new String[count];
            for (int i = 0; i < count; i++) {
                nodes[i] = ((NodeGroupMember) nodeList.get(i)).getNodeName();
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getNodesInNodeGroup", nodes);
        }

        return nodes;
    }

    /**
     * Get a list of node names (as strings) for the specified nodegroup name
     * 
     * @param nodeGroupName for which node names are required
     * @return (String[]) containing nodes names  
     */
    public static String[] getNodesInNodeGroup(String nodeGroupName) {

        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getNodesInNodeGroup", new Object[]{nodeGroupName});
        }

        String[] nodes = null;
        NodeGroup nodeGroup = null;
        AdminService adminService = AdminServiceFactory.getAdminService();
        String cellName = adminService.getCellName();
        // Builds the node group's path in the local cell and maps members to names as the overload
        // above does. A missing or unreadable nodegroup.xml gives an empty array.
        String nodeGroupStr = "cells/" + cellName + "/nodegroups/" + nodeGroupName + "/nodegroup.xml";

        try {
            nodeGroup = (NodeGroup) getTopLevelWCCMObject(nodeGroupStr);
        } catch (RepositoryException re) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "RepositoryExceptio while getting top level WCCM Object");
            }
        } catch (IOException ioex) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "IOException while getting top level WCCM Object");
            }
        }

        if (nodeGroup == null) {
            nodes = new String[0];
        } else {
            List nodeList = nodeGroup.getMembers();
            int count = nodeList.size();
            nodes = new String[count];
            for (int i = 0; i < count; i++) {
                nodes[i] = ((NodeGroupMember) nodeList.get(i)).getNodeName();
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getNodesInNodeGroup", nodes);
        }

        return nodes;
    }

    /**
     * Get server names on a node in the cell 
     * @param (String) node in cell 
     * @return (String[]) server names on the node 
     */
    public static String[] getServersOnNode(String nodeName) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getServersOnNode", nodeName);
        }

        String[] servers = null;

        ConfigRepository configRepository = ConfigRepositoryFactory.getConfigRepository();
        // A deployment manager lists the node's servers path directly. Other processes read the
        // node's serverindex.xml and take each entry's server name. Either way, an empty array
        // replaces null.
        if (processType.equals("DeploymentManager")) {
            // If in DMGR mode, search on the server.xml resources
            String serverPath = "cells/" + cellName + "/nodes/" + nodeName + "/servers/";
            String[] nodeServers = configRepository.listResourceNames(serverPath, 2, 1);

            if (nodeServers != null && nodeServers.length > 0) {
                servers = new String[nodeServers.length];
                for (int i = 0; i < nodeServers.length; i++) {
                    servers[i] = nodeServers[i].substring(
                            nodeServers[i].lastIndexOf('/') + 1,
                            nodeServers[i].length());
                }
            }
        } else {
            // We are in Managed Node mode. Search on the serverindex.xml resource
            String serverPath = "cells/" + cellName + "/nodes/" + nodeName + "/serverindex.xml";
            ServerIndex serverIndex = null;

            try {
                serverIndex = (ServerIndex) getTopLevelWCCMObject(serverPath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (serverIndex != null) {
                servers = new String[serverIndex.getServerEntries().size()];
                for (ListIterator iter = serverIndex.getServerEntries().listIterator(); iter.hasNext();) {
                    // The array index is evaluated before the right-hand side, so nextIndex() is
                    // read before next(), and each name lands at the position of the entry it came
                    // from.
                    servers[iter.nextIndex()] = ((ServerEntry) iter.next()).getServerName();
                }
            }

        }

        if (servers == null)
            servers = new String[0];

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getServersOnNode", servers);
        }

        return servers;
    }

    /**
     * get the server type for specified server 
     * 
     * @param (ServerKey) serverKey
     * @return (String ) servertype, empty string if server not found, else a valid WAS server type
     * @throws RepositoryException
     * @throws IOException
     */
    public static String getServerType(ServerKey serverKey) throws RepositoryException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getServerType", new Object[]{serverKey});
        }

        // Starts as the empty string, so a server missing from serverindex.xml yields "" rather
        // than null. The first entry with the matching name supplies the type.
        String serverType = "";
        String serverIndexPath = "cells/" + serverKey.cellName + "/nodes/" + serverKey.nodeName
                + "/serverindex.xml";
        ServerIndex serverIndex = (ServerIndex) getTopLevelWCCMObject(serverIndexPath);
        Iterator it = serverIndex.getServerEntries().iterator();
        for (ServerEntry serverEntry; it.hasNext();) {
            serverEntry = (ServerEntry) it.next();
            if (serverEntry.getServerName().equals(serverKey.serverName)) {
                //return the serverType
                serverType = serverEntry.getServerType();
                break;
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getServerType", serverType);
        }
        return serverType;
    }

    /**
     * Get a WCMM top-level component, given a repository path to an XML object
     * 
     * @param (String) xmlPath 
     * @return Object the first object loaded from the document, or null if
     *      there is no repository, no document or no object
     * 
     * @throws RepositoryException
     * @throws IOException
     * 
     */
    public static Object getTopLevelWCCMObject(String path)
            throws RepositoryException, IOException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getTopLevelWCCMObject", new Object[]{path});
        }

        // Reads through the repository that ConfigRepositoryFactory gives this process.
        // getMaxHeapSize relies on this when it reads server.xml locally before trying the
        // deployment manager.
        ConfigRepository configRepository = ConfigRepositoryFactory.getConfigRepository();
        Object topObj = null;

        if (configRepository == null) {
            Tr.debug(tc, "Could not find repository");

            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "getTopLevelWCCMObject", topObj);
            }
            return topObj;
        }

        // A null document returns null at once, so a missing path and an empty document look the
        // same to callers.
        DocumentContentSource document = configRepository.extract(path);
        if (document == null)
            return null;

        // A new resource set per call means every call parses the document afresh, and the
        // returned objects are not shared between calls. The file URI made from the path only
        // names the resource; the content comes from the extracted stream.
        ResourceSet rs = new WASResourceSetImpl();
        Resource r = rs.createResource(URI.createFileURI(path));
        r.load(document.getSource(), new HashMap());

        List objs = r.getContents();
        if (objs.size() < 1) {
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "getTopLevelWCCMObject - no objects found", topObj);
            }
            return topObj;
        }

        // Only the first root object is returned. Callers cast it to the type they expect, such as
        // ServerIndex, ServerCluster, Server, VariableMap, NodeGroup or Security, so a path to the
        // wrong kind of document fails with ClassCastException in the caller.
        topObj = r.getContents().get(0);

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getTopLevelWCCMObject", topObj);
        }

        return topObj;
    }

    /**
     * Get configuration repository handler for a different repository (other than the repository of the current process).
     * 
     * @param connProps The properties needed to open a connection to the Repository.
     * The location property is set to 'remote'.
     * @return ConfigRepository handler. This is the interface to read from the repository.
     * @throws IOException, AdminException
     */
    public static ConfigRepository getRemoteConfigRepository(Properties connProps)
            throws IOException, AdminException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getRemoteConfigRepository");

        // Sets location to remote on the caller's Properties object itself, so the change is
        // visible to whoever passed it in.
        connProps.setProperty("location", "remote");

        ConfigRepository configRepository = ConfigRepositoryClientFactory.getConfigRepositoryClient(connProps);

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getRemoteConfigRepository", new Object[]{configRepository.toString()});
        }
        return configRepository;
    }

    /**
     * Read a configuration file from a remote repository and return its input stream.
     * @param configRepository The configuration repository handler returned from
     * a previous call to getRemoteConfigRepository.
     * @param filepath The file path of the configuration file.
     * Example: cells/mycell/nodes/mynode/serverindex.xml
     * @return InputStream of the configuration file to read from, or null if it does not exist.
     * @throws IOException, AdminException
     */
    static InputStream getRemoteConfigFile(ConfigRepository configRepository, String filepath)
            throws IOException, AdminException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getRemoteConfigFile", new Object[]{filepath});
        }
        // Returns the raw stream without parsing; getMaxHeapSize loads it as a properties file.
        // Null means the repository returned no document for the path.
        DocumentContentSource document = configRepository.extract(filepath);
        if (document == null)
            return null;

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getRemoteConfigFile");
        }
        return document.getSource();
    }

    /**
     * Get the runtime representation of a top level WCCM configuration object
     * from a remote repository.
     * 
     * @param filepath The file path of the configuration file.
     * Example: cells/mycell/nodes/mynode/serverindex.xml
     * @param connProps The properties for creating a repository connection.
     * The location property is set to 'remote'.
     * @return Resolved WCCM runtime Object
     * @throws IOException, AdminException
     */
    public static Object getRemoteTopLevelWCCMObject(String filepath, Properties connProps)
            throws IOException, AdminException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getRemoteTopLevelWCCMObject", new Object[]{filepath});
        }

        // Like getRemoteConfigRepository, it marks the caller's properties as remote, then opens a
        // new repository client for this single read.
        connProps.setProperty("location", "remote");

        ConfigRepository configRepository = ConfigRepositoryClientFactory.getConfigRepositoryClient(connProps);
        return getRemoteTopLevelWCCMObject(configRepository, filepath);
    }

    /**
     * Get the runtime representation of a top level WCCM configuration object
     * from a remote repository.
     * @param configRepository The configuration repository handler returned from
     * a previous call to getRemoteConfigRepository.
     * @param filepath The file path of the configuration file.
     * Example: cells/mycell/nodes/mynode/serverindex.xml
     * @return Resolved WCCM runtime Object
     * @throws IOException, AdminException
     */
    public static Object getRemoteTopLevelWCCMObject(ConfigRepository configRepository, String filepath)
            throws IOException, AdminException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getRemoteTopLevelWCCMObject", new Object[]{String.valueOf(configRepository), filepath});
        }
        Object topObj = null;

        // Mirrors getTopLevelWCCMObject step for step, but reads from the given repository. A null
        // repository, a null document or an empty resource all yield null.
        if (configRepository == null) {
            Tr.debug(tc, "Could not find repository");

            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "getRemoteTopLevelWCCMObject", topObj);
            }
            return topObj;
        }

        DocumentContentSource document = configRepository.extract(filepath);
        if (document == null)
            return null;

        ResourceSet rs = new WASResourceSetImpl();
        Resource r = rs.createResource(URI.createFileURI(filepath));
        r.load(document.getSource(), new HashMap());

        List objs = r.getContents();
        if (objs.size() < 1) {
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "getRemoteTopLevelWCCMObject - no objects found", topObj);
            }
            return topObj;
        }

        topObj = r.getContents().get(0);

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getRemoteTopLevelWCCMObject", topObj);
        }
        return topObj;
    }

    /**
     * Get a list of resource URIs for the clusters within this cell
     * 
     * @return (String[]) containing resource URIs for the clusters within this cell
     */
    public static String[] getURIsForClusters() {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getURIsForClusters");
        }
        ConfigRepository configRepository = ConfigRepositoryFactory.getConfigRepository();
        String path = "cells/" + cellName + "/clusters/";
        // Returns the repository resource names as listed, without the slash trimming that
        // getClustersInCell applies, and runs in any process type.
        String[] uris = configRepository.listResourceNames(path, 2, 1);
        if (uris == null)
            uris = new String[0];
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getURIsForClusters", uris);
        }
        return uris;
    }

    /**
     * Get a list of resource URIs for the servers on this node
     * 
     * @return (String[]) containing resource URIs for the servers on this node
     */
    public static String[] getURIsForServersOnNode(String nodeName) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getURIsForServersOnNode", nodeName);
        }

        ConfigRepository configRepository = ConfigRepositoryFactory.getConfigRepository();
        String path = "cells/" + cellName + "/nodes/" + nodeName + "/servers/";
        // As with getURIsForClusters, the names are returned untrimmed, and a null listing becomes
        // an empty array.
        String[] uris = configRepository.listResourceNames(path, 2, 1);
        if (uris == null)
            uris = new String[0];

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getURIsForServersOnNode", uris);
        }
        return uris;
    }

    public static boolean isSecurityEnabled() {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "isSecurityEnabled");
        }
        // Reads the enabled flag from the cell's security.xml in the local repository; any
        // exception or missing document reports false. Admin client properties in this class take
        // their flag from ContextManagerFactory instead.
        String securityPath = "cells/" + cellName + "/security.xml";
        boolean securityEnabled = false;
        Security securityConfig = null;
        try {
            securityConfig = (Security) getTopLevelWCCMObject(securityPath);
        } catch (Exception ex) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception while getting security", new Object[]{ex});
        }
        if (securityConfig != null) {
            securityEnabled = securityConfig.isEnabled();
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "isSecurityEnabled", new Boolean(securityEnabled));
        return securityEnabled;
    }

    public static void syncActiveNodes(boolean syncAppServers) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "syncActiveNodes", new Boolean(syncAppServers));
        }
        String operationName = "syncActiveNodes";
        // The signature names java.lang.Boolean, matching the boxed parameter passed to invoke.
        Object[] params = {new Boolean(syncAppServers)};
        String[] signature = {"java.lang.Boolean"};
        String mbeanType = "DeploymentManager";
        AdminService adminService = AdminServiceFactory.getAdminService();
        String server_id = "WebSphere:*,type=" + mbeanType;
        // In a deployment manager process, the local DeploymentManager MBean is found by this
        // process's node and process name and invoked directly. Elsewhere the deployment manager's
        // admin client is used, with the node and process keys taken from its server MBean.
        // Failures in either branch are logged with message key XADC0018E and never thrown.
        if (adminService.getProcessType().equals("DeploymentManager"))//if this is a DMGR, look up the local mbean
        {
            String query = server_id + ",node=" + adminService.getNodeName() + ",process=" + adminService.getProcessName();

            ObjectName queryName = MBeanHelper.getHelper().getMBean(query);
            if (queryName != null) {
                try {
                    // The operation's return value is discarded, so callers get no sign of success
                    // or failure.
                    adminService.invoke(queryName, operationName, params, signature);
                } catch (InstanceNotFoundException e) {
                    Tr.error(tc, "XADC0018E", e);
                } catch (MBeanException e) {
                    Tr.error(tc, "XADC0018E", e);
                } catch (ReflectionException e) {
                    Tr.error(tc, "XADC0018E", e);
                }
            }
        } else //else we should get a remote DMGR adminclient.
        {
            try {
                AdminClient dmgrAdminClient = getDMGRAdminClient();
                if (dmgrAdminClient != null) {
                    ObjectName myServerMBeanName = dmgrAdminClient.getServerMBean();
                    String query = server_id + ",node=" + myServerMBeanName.getKeyProperty("node") + ",process=" + myServerMBeanName.getKeyProperty("process");

                    Set mbeans = dmgrAdminClient.queryNames(new ObjectName(query), null);
                    // When several MBeans match, only the first from the set is invoked. A null or
                    // empty set means nothing is invoked and nothing is logged.
                    if (mbeans != null && mbeans.size() > 0) {
                        ObjectName mbeanName = (ObjectName) mbeans.iterator().next();
                        dmgrAdminClient.invoke(mbeanName, operationName, params, signature);
                    }
                }
            } catch (AdminException ex) {
                Tr.error(tc, "XADC0018E", ex);
            } catch (MalformedObjectNameException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (ConnectorException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (IOException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (InstanceNotFoundException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (MBeanException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (ReflectionException e) {
                Tr.error(tc, "XADC0018E", e);
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "syncActiveNodes");
        }
    }

    public static void syncActiveNodes() {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "syncActiveNodes");
        }
        // Passes true as syncAppServers.
        syncActiveNodes(true);
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "syncActiveNodes");
        }
    }

    public static Boolean syncNode(String nodeName) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "syncNode", new Object[]{nodeName});
        }
        // Stays null when no MBean is found, no deployment manager client is available or the
        // invocation fails. A null result therefore means the outcome is unknown, not false.
        Boolean result = null;
        String operationName = "syncNode";
        Object[] params = {nodeName};
        String[] signature = {String.class.getName()};
        String mbeanType = "CellSync";
        AdminService adminService = AdminServiceFactory.getAdminService();
        String server_id = "WebSphere:*,type=" + mbeanType;
        // Same lookup as syncActiveNodes, but against the CellSync MBean. It passes the node name
        // with a java.lang.String signature and casts the operation's result to Boolean.
        if (adminService.getProcessType().equals("DeploymentManager"))//if this is a DMGR, look up the local mbean
        {
            String query = server_id + ",node=" + adminService.getNodeName() + ",process=" + adminService.getProcessName();

            ObjectName queryName = MBeanHelper.getHelper().getMBean(query);
            if (queryName != null) {
                try {
                    result = (Boolean) adminService.invoke(queryName, operationName, params, signature);
                } catch (InstanceNotFoundException e) {
                    Tr.error(tc, "XADC0018E", e);
                } catch (MBeanException e) {
                    Tr.error(tc, "XADC0018E", e);
                } catch (ReflectionException e) {
                    Tr.error(tc, "XADC0018E", e);
                }
            }
        } else //else we should get a remote DMGR adminclient.
        {
            try {
                AdminClient dmgrAdminClient = getDMGRAdminClient();
                if (dmgrAdminClient != null) {
                    ObjectName myServerMBeanName = dmgrAdminClient.getServerMBean();
                    String query = server_id + ",node=" + myServerMBeanName.getKeyProperty("node") + ",process=" + myServerMBeanName.getKeyProperty("process");

                    Set mbeans = dmgrAdminClient.queryNames(new ObjectName(query), null);
                    if (mbeans != null && mbeans.size() > 0) {
                        ObjectName mbeanName = (ObjectName) mbeans.iterator().next();
                        result = (Boolean) dmgrAdminClient.invoke(mbeanName, operationName, params, signature);
                    }
                }
            } catch (AdminException ex) {
                Tr.error(tc, "XADC0018E", ex);
            } catch (MalformedObjectNameException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (ConnectorException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (IOException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (InstanceNotFoundException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (MBeanException e) {
                Tr.error(tc, "XADC0018E", e);
            } catch (ReflectionException e) {
                Tr.error(tc, "XADC0018E", e);
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "syncNode", new Object[]{result});
        }
        return result;
    }
}
