/* Stand-in for XD's middleware server admin utilities (com.ibm.ws.xd.middlewareserver.commands.MiddlewareServerAdminUtils):
 * stops a server of this process's cell (the AdminService cell name). A server's run state is its serverState in the
 * ODC: stopping takes a STARTED server to STOPPED, which the ODR sees (it drops a server that leaves STARTED). */
package com.ibm.ws.xd.middlewareserver.commands;

import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCTree;

public class MiddlewareServerAdminUtils {
    public static void stopMiddlewareServer(String nodeName, String serverName) throws Exception {
        XDODCHelper odc = XDODCHelper.getXDInstance();
        ODCNode server = findServer(nodeName, serverName);
        Object state = server.getProperty(odc.serverState);
        if (!"STARTED".equals(state))
            throw new IllegalStateException("server " + server.getPath() + " is not started (state " + state + ")");
        server.setProperty(odc.serverState, "STOPPED");
    }

    // the server's node in the ODC, in this process's cell
    static ODCNode findServer(String nodeName, String serverName) throws ODCException {
        if (nodeName == null || serverName == null)
            throw new IllegalArgumentException("node and server name needed: node=" + nodeName + " server=" + serverName);
        String cellName = AdminServiceFactory.getAdminService().getCellName();
        if (cellName == null) throw new IllegalStateException("the process's cell is not known (was.cell.name)");
        XDODCHelper odc = XDODCHelper.getXDInstance();
        ODCTree tree = TargetTree.getTree();
        synchronized (tree) {
            ODCNode cell = tree.getRoot().getChild(odc.cell, cellName);
            ODCNode node = (cell == null) ? null : cell.getChild(odc.node, nodeName);
            ODCNode server = (node == null) ? null : node.getChild(odc.server, serverName);
            if (server == null) throw new ODCException("no server " + cellName + "/" + nodeName + "/" + serverName + " in the ODC");
            return server;
        }
    }
}
