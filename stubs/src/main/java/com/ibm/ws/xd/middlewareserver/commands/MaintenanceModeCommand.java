/* Stand-in for XD's maintenance mode admin commands, setMaintenanceMode and unsetMaintenanceMode (created through
 * com.ibm.websphere.management.cmdframework.CommandMgr). Target object: the node name; parameter "name": the server;
 * setMaintenanceMode's "mode": affinity (the ODR keeps only requests with affinity to the server) or break (it sends
 * it none); unsetMaintenanceMode puts back "false". The mode is the server's serverMaintenanceMode in the ODC, in
 * this process's cell, where the ODR reads it; it takes effect when the command runs. A server in maintenance mode
 * gets no new work: its serverWeight is published as 0 while it is in the mode, and its weight from before is
 * published again when the mode is unset. */
package com.ibm.ws.xd.middlewareserver.commands;

import com.ibm.websphere.management.cmdframework.AdminCommand;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsspi.odc.ODCNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MaintenanceModeCommand extends AdminCommand {
    private static final Map<String, Object> weightsBefore = new ConcurrentHashMap<String, Object>();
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
        XDODCHelper odc = XDODCHelper.getXDInstance();
        s.setProperty(odc.serverMaintenanceMode, mode);
        if (set && !weightsBefore.containsKey(s.getPath())) {
            Object weight = s.getProperty(odc.serverWeight);
            weightsBefore.put(s.getPath(), weight == null ? Integer.valueOf(1) : weight);
            s.setProperty(odc.serverWeight, Integer.valueOf(0));
        } else if (!set && weightsBefore.containsKey(s.getPath())) {
            s.setProperty(odc.serverWeight, weightsBefore.remove(s.getPath()));
        }
    }
}
