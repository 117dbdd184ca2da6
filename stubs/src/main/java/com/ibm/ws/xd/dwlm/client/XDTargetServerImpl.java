/* Stand-in for WebSphere XD's DWLM target server (com.ibm.ws.xd.dwlm.client.XDTargetServerImpl): the DWLM client's
 * view of one server of the ODC for HTTP - its node, its HTTP end points, and how many HTTP requests routed to it
 * admission control let through, of how many tried. */
package com.ibm.ws.xd.dwlm.client;

import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;

public class XDTargetServerImpl {
    private final String path;
    private ODCNode serverNode;
    private long permitCount = 0;
    private long rejectCount = 0;

    XDTargetServerImpl(ODCNode serverNode) {
        this.path = serverNode.getPath();
        this.serverNode = serverNode;
    }

    // cell/node/server
    public String getPath() {
        return path;
    }

    public synchronized ODCNode getServerNode() {
        return serverNode;
    }

    synchronized void setServerNode(ODCNode serverNode) {
        this.serverNode = serverNode;
    }

    // { permitted, permitted + rejected } since the last call, as the ODR's own servers report it
    public synchronized long[] getAdmissionRatio() {
        long[] result = new long[] { permitCount, permitCount + rejectCount };
        permitCount = 0;
        rejectCount = 0;
        return result;
    }

    synchronized void countAdmission(boolean admitted) {
        if (admitted) {
            permitCount++;
        } else {
            rejectCount++;
        }
    }

    // the end point of an active transport of the server that carries this protocol ("http" or "https"), or null
    public CFEndPoint getEndPoint(String protocol) {
        XDODCHelper odc = XDODCHelper.getXdInstance();
        ODCNode[] transports = getServerNode().getNodes(odc.transport);
        for (int i = 0; i < transports.length; i++) {
            if (!transports[i].getBooleanProperty(odc.transportIsActive)) continue;
            ODCNode[] chains = transports[i].getNodes(odc.channelChain);
            for (int j = 0; j < chains.length; j++) {
                CFEndPoint ep = (CFEndPoint) chains[j].getProperty(odc.channelChainCFEndpoint);
                if (ep != null && protocol.equalsIgnoreCase(ep.getProtocol())) return ep;
            }
        }
        return null;
    }

    public String toString() {
        return path;
    }
}
