/* Stand-in for WebSphere's admin service (com.ibm.websphere.management.AdminService): the identity of this process,
 * set by the host at boot in system properties: was.cell.name, was.node.name, was.server.name, was.server.type
 * (ONDEMAND_ROUTER, APPLICATION_SERVER, ...) and was.process.type (ManagedProcess, DeploymentManager, NodeAgent,
 * UnManagedProcess). */
package com.ibm.websphere.management;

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
}
