/* Stand-in for WebSphere's ODC helper (com.ibm.wsspi.odc.ODCHelper): the node types, property descriptors and
 * edge types of a WebSphere cell in the ODC, and the manager (mgr) holding the edge types and the trees. One
 * instance per process, the XD helper (see com.ibm.ws.xd.odc.XDODCHelper), so every caller sees the same types.
 * Containment: root -> cell; cell -> node, cluster, application; node -> server; server -> transport;
 * transport -> channelChain; application -> webModule, ejbModule; webModule -> uri.
 * Edges: server -> cluster (membership), cluster -> webModule and cluster -> ejbModule (deployment). */
package com.ibm.wsspi.odc;

public class ODCHelper {
    public final ODCManager mgr = new ODCManager();

    public final ODCNodeType cell = new ODCNodeType("cell");
    public final ODCNodeType node = new ODCNodeType("node");
    public final ODCNodeType server = new ODCNodeType("server");
    public final ODCNodeType cluster = new ODCNodeType("cluster");
    public final ODCNodeType transport = new ODCNodeType("transport");
    public final ODCNodeType channelChain = new ODCNodeType("channelChain");
    public final ODCNodeType application = new ODCNodeType("application");
    public final ODCNodeType webModule = new ODCNodeType("webModule");
    public final ODCNodeType ejbModule = new ODCNodeType("ejbModule");
    public final ODCNodeType uri = new ODCNodeType("uri");

    // "STARTED", "STOPPED", ...
    public final ODCPropertyDescriptor serverState = new ODCPropertyDescriptor("serverState", server, String.class);
    // "APPLICATION_SERVER", "ONDEMAND_ROUTER", "NODE_AGENT", "DEPLOYMENT_MANAGER", "MIDDLEWARE_AGENT", ...
    public final ODCPropertyDescriptor serverType = new ODCPropertyDescriptor("serverType", server, String.class);
    // "single-server" for a server's own cluster, else the kind of cluster
    public final ODCPropertyDescriptor clusterType = new ODCPropertyDescriptor("clusterType", cluster, String.class);
    public final ODCPropertyDescriptor transportIsActive = new ODCPropertyDescriptor("transportIsActive", transport, Boolean.class);
    // the chain's com.ibm.wsspi.channel.framework.CFEndPoint
    public final ODCPropertyDescriptor channelChainCFEndpoint = new ODCPropertyDescriptor("channelChainCFEndpoint", channelChain, Object.class);
    public final ODCPropertyDescriptor appRoot = new ODCPropertyDescriptor("appRoot", application, String.class);
    public final ODCPropertyDescriptor appEdition = new ODCPropertyDescriptor("appEdition", application, String.class);
    // e.g. "/portal"
    public final ODCPropertyDescriptor webModuleContextRoot = new ODCPropertyDescriptor("webModuleContextRoot", webModule, String.class);

    protected ODCHelper() {
        mgr.addEdgeType(server, cluster);
        mgr.addEdgeType(cluster, webModule);
        mgr.addEdgeType(cluster, ejbModule);
    }

    public static ODCHelper getInstance() {
        return com.ibm.ws.xd.odc.XDODCHelper.getXDInstance();
    }
}
