/* Stand-in for WebSphere XD's target tree access (com.ibm.ws.odc.cell.TargetTree): the process's ODC tree ("target")
 * and this process's server node in it, found by the process identity (AdminService cell, node and process name). */
package com.ibm.ws.odc.cell;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCTree;

public class TargetTree {
    public static ODCTree getTree() {
        try {
            return XDODCHelper.getXDInstance().mgr.getTree("target");
        } catch (ODCException e) {
            throw new IllegalStateException(e);
        }
    }

    // null when the identity is not set or the server is not (yet) in the tree
    public static ODCNode getMyServer() {
        XDODCHelper odc = XDODCHelper.getXDInstance();
        AdminService admin = AdminServiceFactory.getAdminService();
        String cellName = admin.getCellName();
        String nodeName = admin.getNodeName();
        String serverName = admin.getProcessName();
        if (cellName == null || nodeName == null || serverName == null) return null;
        ODCTree tree = getTree();
        synchronized (tree) {
            ODCNode cell = tree.getRoot().getChild(odc.cell, cellName);
            ODCNode node = (cell == null) ? null : cell.getChild(odc.node, nodeName);
            return (node == null) ? null : node.getChild(odc.server, serverName);
        }
    }
}
