/* Stand-in for WebSphere's admin client (com.ibm.websphere.management.AdminClient): a connection to the MBeans of
 * one server process, made by AdminClientFactory from connector properties. No network: the host registers the
 * MBeans of the node's processes in this process's platform MBean server, which every client reads; the client
 * knows the node and server it reached, and that server is up while its Server MBean
 * (WebSphere:type=Server,node=<node>,process=<server>,...) is registered. */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.Set;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class AdminClient {
    private final Properties props;
    private final String node, server;

    AdminClient(Properties props, String node, String server) {
        this.props = (Properties) props.clone();
        this.node = node;
        this.server = server;
    }

    public Properties getConnectorProperties() {
        return (Properties) props.clone();
    }

    public void isAlive() throws ConnectorException {
        getServerMBean();
    }

    // the Server MBean of the process this client reached
    public ObjectName getServerMBean() throws ConnectorException {
        Set<ObjectName> names;
        try {
            names = mbeanServer().queryNames(new ObjectName("WebSphere:type=Server,node=" + node + ",process=" + server + ",*"), null);
        } catch (MalformedObjectNameException e) {
            throw new ConnectorException("bad server name " + node + "/" + server, e);
        }
        if (names.isEmpty()) throw new ConnectorException("server " + node + "/" + server + " is not running");
        return names.iterator().next();
    }

    public Set queryNames(ObjectName name, QueryExp query) throws ConnectorException {
        return mbeanServer().queryNames(name, query);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException, ConnectorException {
        return mbeanServer().invoke(name, operation, params, signature);
    }

    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException, ConnectorException {
        return mbeanServer().getAttribute(name, attribute);
    }

    private static MBeanServer mbeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    public String toString() {
        return "AdminClient[" + node + "/" + server + " " + props + "]";
    }
}
