/* Stand-in for WebSphere's admin service (com.ibm.websphere.management.AdminService): the identity of this process,
 * set by the host at boot in system properties: was.cell.name, was.node.name, was.server.name, was.server.type
 * (ONDEMAND_ROUTER, APPLICATION_SERVER, ...) and was.process.type (ManagedProcess, DeploymentManager, NodeAgent,
 * UnManagedProcess). Its MBean calls go to the process's platform MBean server; its deployment manager is the one
 * DMgrInfo names, reached through its SOAP_CONNECTOR_ADDRESS in the repository. */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.ws.util.DMgrInfo;

import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.Set;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class AdminService {
    public String getCellName() {
        return System.getProperty("was.cell.name");
    }

    public String getNodeName() {
        return System.getProperty("was.node.name");
    }

    public String getProcessName() {
        return System.getProperty("was.server.name");
    }

    public String getServerType() {
        return System.getProperty("was.server.type");
    }

    public String getProcessType() {
        return System.getProperty("was.process.type");
    }

    public AdminClient getDeploymentManagerAdminClient() throws AdminException {
        String[] dmgr = DMgrInfo.getDMgrNodeAndServerName(getCellName());
        try {
            Properties props = AdminClientFactory.soapProperties(getCellName(), dmgr[0], dmgr[1]);
            if (props == null) throw new AdminException("no SOAP connector address for the deployment manager " + dmgr[0] + "/" + dmgr[1]);
            return AdminClientFactory.createAdminClient(props);
        } catch (ConnectorException e) {
            throw new AdminException("cannot reach the deployment manager " + dmgr[0] + "/" + dmgr[1], e);
        }
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        return ManagementFactory.getPlatformMBeanServer().queryNames(name, query);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException {
        return ManagementFactory.getPlatformMBeanServer().invoke(name, operation, params, signature);
    }

    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        return ManagementFactory.getPlatformMBeanServer().getAttribute(name, attribute);
    }
}
