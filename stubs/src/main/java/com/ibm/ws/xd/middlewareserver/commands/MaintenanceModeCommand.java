/* Stand-in for XD's maintenance mode admin commands, setMaintenanceMode and unsetMaintenanceMode (created through
 * com.ibm.websphere.management.cmdframework.CommandMgr). Target object: the node name; parameter "name": the server;
 * setMaintenanceMode's "mode": affinity (the ODR keeps only requests with affinity to the server) or break (it sends
 * it none); unsetMaintenanceMode puts back "false". The mode is the server's serverMaintenanceMode in the ODC, in
 * this process's cell, where the ODR reads it; it takes effect when the command runs. */
package com.ibm.ws.xd.middlewareserver.commands;

import com.ibm.websphere.management.cmdframework.AdminCommand;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsspi.odc.ODCNode;

public class MaintenanceModeCommand extends AdminCommand {
    private final boolean set;

    public MaintenanceModeCommand(boolean set) {
        super(set ? "setMaintenanceMode" : "unsetMaintenanceMode", set ? new String[] { "name", "mode" } : new String[] { "name" });
        this.set = set;
    }

    protected void run() throws Exception {
        String mode = "false";
        if (set) {
            Object m = getParameter("mode");
            if (!"affinity".equals(m) && !"break".equals(m))
                throw new IllegalArgumentException("mode must be affinity or break, not " + m);
            mode = (String) m;
        }
        Object node = getTargetObject();
        Object server = getParameter("name");
        if (!(node instanceof String) || !(server instanceof String))
            throw new IllegalArgumentException("target object (node) and parameter name (server) must be names: " + this);
        ODCNode s = MiddlewareServerAdminUtils.findServer((String) node, (String) server);
        s.setProperty(XDODCHelper.getXDInstance().serverMaintenanceMode, mode);
    }
}
