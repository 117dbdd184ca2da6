/*
 * Holds a node's cell/node path, the servers added to it and the node's maintenance mode. A
 * server's constructor registers itself here through addServer. When setMaintenanceMode accepts a
 * new mode, it stores the mode and then calls updateMembership on every registered server in the
 * order they were added. No method here is synchronized.
 */
package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;

import java.util.ArrayList;

/**
 * Represents a node containing application servers.
 */
public class Node {

    private static final TraceComponent tc = TrUtil.register(Node.class);

    /**
     * Server.setWeight compares a node's mode with Server.DEFAULT_MAINTENANCE_MODE, also "false",
     * to decide whether to force a weight of 1.
     */
    public static final String DEFAULT_MAINTENANCE_MODE = "false";

    /**
     * The fully-qualified path to this node:
     * <ul>
     *   <li><i>cell</i>/<i>node</i><li>
     * </ul>
     */
    private final String path;

    /**
     * The name of the cell which contains this
     * node (from the {@link #path}).
     */
    private final String cellName;

    /**
     * The name of this node (from the {@link #path}).
     */
    private final String name;

    /**
     * Servers contained in this node.
     */
    private final ArrayList<Server> servers = new ArrayList<Server>();

    /**
     * Has this node been initialized?
     */
    private boolean initialized = false;

    /**
     * The maintenance mode.
     */
    private String maintenanceMode = DEFAULT_MAINTENANCE_MODE;

    //----------------------------------------------------------------------
    public Node(String path) {
        this.path = path;
        // String.split drops trailing empty strings, so "c1/n1/" yields two parts and is accepted,
        // while "c1/n1/s1" yields three and is rejected.
        String[] p = path.split("/");
        if (p.length != 2)
            throw new RuntimeException("invalid node format: '"+path+"'; expecting <cell>/<node>");
        cellName = p[0];
        name = p[1];
    }

    //----------------------------------------------------------------------
    public boolean isInitialized() {
        // Only read and set from outside; nothing in this class changes the flag itself.
        return initialized;
    }

    //----------------------------------------------------------------------
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    //----------------------------------------------------------------------
    public String getCellName() {
        return cellName;
    }

    //----------------------------------------------------------------------
    public String getName() {
        return name;
    }

    //----------------------------------------------------------------------
    public String getPath() {
        return path;
    }

    //----------------------------------------------------------------------
    public void addServer(Server server) {
        // No duplicate check, so a server added twice is updated twice per mode change.
        servers.add(server);
    }

    //----------------------------------------------------------------------
    public String getMaintenanceMode() {
        return maintenanceMode;
    }

    //----------------------------------------------------------------------
    public void setMaintenanceMode(String maintenanceMode) throws Exception {
        // A null or empty mode is treated as "false".
        if (maintenanceMode == null || maintenanceMode.length() == 0)
            maintenanceMode = DEFAULT_MAINTENANCE_MODE;
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setMaintenanceMode node='"+this+"' "+
                     "newMode='"+maintenanceMode+"'"+" oldMode='"+this.maintenanceMode+"'");
        // An unchanged mode returns early and causes no membership update.
        if (maintenanceMode.equals(this.maintenanceMode))
            return;
        // modes still in progress are ignored
        if (maintenanceMode.indexOf("inprogress") != -1) {
            // Any value containing "inprogress" is dropped and the old mode is kept; other values
            // are stored without validation.
            return;
        }
        // The mode is stored before the fan-out, so anything reading getMaintenanceMode during the
        // server updates sees the new value.
        this.maintenanceMode = maintenanceMode;
        updateMembership();
    }

    //----------------------------------------------------------------------
    private void updateMembership() throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "updateMembership - "+this);
        // Each Server.updateMembership in turn updates every non-null endpoint of that server.
        for (int i = 0;i < servers.size();i++)
            servers.get(i).updateMembership();
        if (tc.isEntryEnabled())
            Tr.exit(tc, "updateMembership - "+this);
    }

    //----------------------------------------------------------------------
    public String toString() {
        return this.path;
    }

} // end of class Node
