/*
 * Keeps an in-memory routing model of the cell, holding nodes, servers, clusters and their
 * channel-chain endpoints, built from the ODC target tree and kept current by ODC events, plus
 * logical-to-physical server mappings learned from the cluster framework (UCF). start walks the
 * tree and calls getServer on each server node, which lazily creates the Node, Cluster and
 * XdEndPoint objects it needs; handleEvent then applies adds, removals and property changes to the
 * same maps. Endpoints are indexed twice, by channel chain path and by a host/port/transport
 * locator, and each add or removal also updates membership in the registered XdClusters. UCF
 * callbacks register interest per cluster and server and fill serverByLogicalName, while most
 * access goes through methods synchronized on the single instance from getInstance.
 */
package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.util.DoPrivUtil;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.ProtocolMap;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.proxy.util.sip.ClusterActivationListener;
import com.ibm.ws.proxy.util.sip.ClusterActivationObserver;
import com.ibm.ws.util.LogBuffer;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.cluster.ClusterManagement;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.cluster.ClusterService;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventEdgeChange;
import com.ibm.wsspi.odc.ODCEventNodeChange;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCTree;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Plays three listener roles: ODCListener through interestEventTypes and handleEvent, and
 * ClusterObserver and ClusterActivationListener through the two notify methods, with UCF
 * registration done in UCFStart.
 */
public class RouteMgr implements ClusterObserver, ClusterActivationListener, ODCListener {
    private static final TraceComponent tc = TrUtil.register(RouteMgr.class);
    /**
     * The single instance, created lazily by getInstance under the class lock.
     */
    private static RouteMgr instance = null;

    /**
     * Synchronized on the class, so at most one RouteMgr is built; if the constructor throws, the
     * cause is wrapped in a RuntimeException and instance stays null, so the next call tries
     * again.
     */
    public static synchronized RouteMgr getInstance() {
        if (instance==null) {
            try {
                instance = new RouteMgr();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return  instance;
    }

    /**
     * Looked up once in the constructor and handed out unchanged by getCF.
     */
    private final ChannelFrameworkService cf;
    /**
     * Keyed by the path from OdrUtil.getPath; entries are created by getNode(String) and nothing
     * in this class removes them.
     */
    private final Map<String, Node> nodeMap = new HashMap<String, Node>();
    /**
     * Keyed by server path; removeServer drops an entry, and any later getServer lookup for that
     * path creates a fresh Server.
     */
    private final Map<String, Server> serverMap = new HashMap<String, Server>();
    /**
     * Raw map whose keys are the UCF attribute objects other than SIP_CONTAINER_READY and whose
     * values are Server objects; dumpAffinityInfo casts the keys to String when printing.
     */
    private final Map serverByLogicalName = new HashMap(); // logical name to server 
    /**
     * Keyed by the path of the ODC cluster node; filled only by getCluster.
     */
    private final Map<String, Cluster> clusterMap = new HashMap<String, Cluster>();
    /**
     * Keyed by XdCluster name, which getXdCluster and dumpClusterInfo treat as the membership
     * expression; filled only by registerXdCluster.
     */
    private final Map<String, XdCluster> xdClusterMap = new HashMap<String, XdCluster>();
    /**
     * Keyed by channel chain node path; holds the same XdEndPoint objects as xdEndPointMap2, so
     * every add and remove must touch both maps.
     */
    private final Map<String, XdEndPoint> xdEndPointMap = new HashMap<String, XdEndPoint>();  
    /**
     * Keyed by the locator string from makeEndPointPath, letting callers find an endpoint from a
     * host, port and transport index.
     */
    private final Map<String, XdEndPoint> xdEndPointMap2 = new HashMap<String, XdEndPoint>();  
    /**
     * Server identities already registered for "type.attribute.added", so repeated UCFAddServer
     * calls register interest once; it has its own lock because UCFAddServer is not synchronized.
     */
    private final Set attributeListeners = new HashSet();

    private final XDODCHelper odc = OdrUtil.odc;
    /**
     * Returned by interestEventTypes; handleEvent has a branch for each type listed here and
     * throws on anything else.
     */
    private final ODCEventType interestEvents[];
    private final ODCEventType cluster2WebModule;
    private final ODCEventType cluster2EjbModule;
    private final Properties outboundSSLProperties;
    private final ODCTree tree;

    /**
     * Private so that only getInstance can build the object; the two edge types are resolved first
     * because the interest array contains them.
     */
    private RouteMgr() throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "init");

        cf = (ChannelFrameworkService)WsServiceRegistry.getService(this, ChannelFrameworkService.class);

        // Edge changes between a cluster and a web or EJB module arrive in handleEvent's
        // ODCEventEdgeChange branch as these two types.
        cluster2WebModule = odc.mgr.findEdgeType(odc.cluster, odc.webModule);
        cluster2EjbModule = odc.mgr.findEdgeType(odc.cluster, odc.ejbModule);

        interestEvents = new ODCEventType[] {
            odc.server, // adding or removing a server
            odc.serverState,
            odc.serverWeight, // for weighted load balancing
            odc.serverMaxImportanceLevel, // for Admission Control
            odc.serverPercentageMemUsed, // for Admission Control
            // vv  Admission Control Information
            odc.serverHeapCur,
            odc.serverHeapMax,
            odc.serverHeapHigh,
            odc.serverHeapLow, 
            odc.serverHeapBase,
            // ^^ Admission Control Information
            odc.nodeMaintenanceMode,
            odc.serverMaintenanceMode,
            odc.channelChain,
            odc.transportIsActive,
            cluster2WebModule,
            cluster2EjbModule,
        };

        // outbound SSL settings for connections made by this ODR instance
        outboundSSLProperties = DoPrivUtil.getSSLProperties();

        // the ODC tree we observe for configuration changes
        tree = TargetTree.getTree();
        if (tc.isEntryEnabled()) Tr.exit(tc, "init");
    }

    /**
     * Set only after the tree walk and UCFStart both finish, so if either throws, a later start
     * call repeats the whole sequence.
     */
    private boolean started = false;

    /**
     * Synchronized, so concurrent starts run one after the other and the second one finds started
     * already true.
     */
    public synchronized void start() throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "start");

        if (started) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "start - already started");
            return;
        }

        // register as listener before walking the tree so no change is missed
        tree.addListener(this);

        // walk the tree and build up the server tables
        synchronized (tree) {
            // Walks cell, then node, then server while holding the tree's monitor; getServer on
            // each server node builds its Node, Cluster and active endpoints.
            ODCNode cells[] = tree.getRoot().getNodes(odc.cell);
            for (int i = 0; i < cells.length; i++) {

                ODCNode nodes[] = cells[i].getNodes(odc.node);
                for (int j = 0; j < nodes.length; j++) {

                    ODCNode servers[] = nodes[j].getNodes(odc.server);
                    for (int k = 0; k < servers.length; k++) getServer(servers[k]);
                }
            }
        }

        // register with the cluster framework (UCF) to start finding the SIP
        // Containers
        UCFStart(); 

        // Marks completion so that further calls return early.
        started = true;
        if (tc.isEntryEnabled()) Tr.exit(tc, "start - done");
    }

    /**
     * Returns null when UCF has reported no mapping for the logical name.
     */
    public synchronized Server getServerByLogicalName(String logical) throws Exception {
        Server result = (Server)serverByLogicalName.get(logical);
        if (tc.isDebugEnabled()) Tr.debug(tc, "mapped logical server '" + logical + "' to physical server '" + result + "'");
        return result;
    }

    /**
     * Same lookup as getServerByLogicalName but returns the physical path, for example
     * "cellA/node1/server1", or null when unmapped.
     */
    public synchronized String getServerNameByLogicalName(String logical) throws Exception {
        Server result = (Server)serverByLogicalName.get(logical);
        if (tc.isDebugEnabled()) Tr.debug(tc, "mapped logical server '" + logical + "' to physical server '" + result + "'");
        return (result==null) ? null: result.getPath();
    }

    // *** event listener implementation ***

    public ODCEventType[] interestEventTypes() { return interestEvents; }

    /**
     * Dispatches first on the event class, then on its type; any unexpected combination throws.
     * The method itself takes no lock, and each step locks inside the methods it calls.
     */
    public void handleEvent(ODCEvent e) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "handleEvent - " + e);

        if (e instanceof ODCEventNodeChange) {
            ODCEventNodeChange ev = (ODCEventNodeChange)e;
            // A server node added to the tree is bound through getServer; a removed one is dropped
            // with all its endpoints.
            if (e.getEventType() == odc.server) {
                if (ev.isAdd()) getServer(ev.getNode());
                else removeServer(ev.getNode());

            } else if (e.getEventType() == odc.channelChain) {
                // Channel chain nodes map one to one onto XdEndPoint objects.
                if (ev.isAdd()) addXdEndPoint(ev.getNode());
                else removeXdEndPoint(ev.getNode());
            } else throw new Exception("unexpected node change event: " + e);

        } else if (e instanceof ODCEventEdgeChange) {
            // The source of the edge is the cluster node and the destination is the module node;
            // getCluster creates the Cluster on first sight, loading the modules already present
            // in the tree.
            ODCEventEdgeChange ev = (ODCEventEdgeChange)e;
            ODCNode src = ev.getSrcNode();
            ODCNode dst = ev.getDstNode();
            Cluster cl = getCluster(src);
            String path = OdrUtil.getModulePath(dst);

            if (ev.isAdd()) cl.addModulePath(path);
            else cl.removeModulePath(path);

        } else if (e instanceof ODCEventSetProperty) {
            ODCEventSetProperty ev = (ODCEventSetProperty)e;

            if (e.getEventType() == odc.serverState) {
                // Only a transition away from STARTED removes the server; a change into STARTED
                // does nothing in this branch.
                if ("STARTED".equals(ev.getOldValue()))
                   removeServer(ev.getNode());

            } else if (e.getEventType() == odc.serverWeight) {
                Integer valObj = (Integer)ev.getNewValue(); 
                // A missing weight counts as 0, for example when the property is cleared.
                int newVal = ((valObj == null) ? 0 : valObj.intValue()); 
                // Creates the Server if it is not yet known, so a weight event can be the first
                // thing that binds a server.
                Server s = getServer(ev.getNode());
                s.setWeight(newVal);
                
            }  else if (e.getEventType() == odc.serverHeapCur ||
                        e.getEventType() == odc.serverHeapMax ||
                        e.getEventType() == odc.serverHeapHigh ||
                        e.getEventType() == odc.serverHeapLow ||
                        e.getEventType() == odc.serverHeapBase ||
                        e.getEventType() == odc.serverPercentageMemUsed ||
                        e.getEventType() == odc.serverMaxImportanceLevel) {
                // The event's own values are not passed on; only updateAdmissionControl is called
                // on the server.
                Server s = getServer(ev.getNode());
                s.updateAdmissionControl();
                
            } else if (e.getEventType() == odc.nodeMaintenanceMode) {
                // getNode(ODCNode) sets the maintenance mode from the tree on first sight, and the
                // event's new value then overwrites it.
                Node n = getNode(ev.getNode());
                n.setMaintenanceMode((String)ev.getNewValue());

            } else if (e.getEventType() == odc.serverMaintenanceMode) {
                Server s = getServer(ev.getNode());
                s.setMaintenanceMode((String)ev.getNewValue());
                

            } else if (e.getEventType() == odc.transportIsActive) {
                // The new value is unboxed directly, so it must be a non-null Boolean.
                boolean newActive = ((Boolean)(ev.getNewValue())).booleanValue();
                // The event node is the transport, and its channel-chain children are added or
                // removed; addXdEndPoint reads the active flag from the tree again before adding.
                ODCNode endPoints[] =  (ev.getNode()).getNodes(odc.channelChain);   
                for (int i=0; i<endPoints.length; i++) {
                    if (newActive) addXdEndPoint(endPoints[i]);
                    else removeXdEndPoint(endPoints[i]);
                }
            } else throw new Exception("unexpected set property event: " + e);

        } else throw new Exception("unknown event type: " + e);

        if (tc.isEntryEnabled()) Tr.exit(tc, "handleEvent - " + e);
    }
    
    /**
     * Returns any already registered cluster with the same name, so callers must use the returned
     * object rather than their argument.
     */
    public synchronized XdCluster registerXdCluster(XdCluster cl) throws Exception {

        if (tc.isEntryEnabled()) Tr.entry(tc, "registerXdCluster " + cl);

        // an existing cluster of the same name is returned as is, its members are not updated
        XdCluster result = xdClusterMap.get(cl.getName());

        if (result == null) {
            // not known yet, so register what we were called with
            if (tc.isDebugEnabled()) Tr.debug(tc, "searching for member endpoints");
            result = cl;
            xdClusterMap.put(cl.getName(), cl);

            // search for already-known members of the cluster
            Collection<XdEndPoint> cAll = xdEndPointMap.values();
            // Only endpoints known at this moment are scanned here; endpoints added later reach
            // the cluster through updateMembership.
            for (XdEndPoint c:cAll) {
                if (cl.isCandidateMember(c)) cl.addMember(c);
            }
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "registerXdCluster " + cl);
        return result; 
    }

    /**
     * Exact name lookup; returns null for an unregistered expression.
     */
    public synchronized XdCluster getXdCluster(String matchExpr) throws Exception {

        XdCluster result = xdClusterMap.get(matchExpr);
        if (tc.isDebugEnabled()) Tr.debug(tc, "getXdCluster " + matchExpr + ": " + result); 
        return result;

    }

    public ChannelFrameworkService getCF() { return cf; }
    public Properties getOutboundSSLProperties() { return outboundSSLProperties; }

    // *** object lookup operations ***
    // objects are created lazily on first lookup

    public synchronized Cluster getCluster(ODCNode clusterODCNode) throws Exception {
        // Module paths are loaded from the cluster's child nodes only when the Cluster is first
        // created; after that only edge events change them.
        Cluster result = clusterMap.get(clusterODCNode.getPath());
        if (result == null) {
            result = new Cluster(clusterODCNode);
            
            if (tc.isDebugEnabled()) Tr.debug(tc, "create cluster for " + result.getPath());
            clusterMap.put(clusterODCNode.getPath(), result);            

            // now lazy init some additional data that came along in the ODCNode
            ODCNode wNodes[] = clusterODCNode.getNodes(odc.webModule);
            for (int i=0; i < wNodes.length; i++) {
                result.addModulePath(OdrUtil.getModulePath(wNodes[i]));
            }
            
            ODCNode ejbNodes[] = clusterODCNode.getNodes(odc.ejbModule);
            for (int i=0; i < ejbNodes.length; i++) {
                result.addModulePath(OdrUtil.getModulePath(ejbNodes[i]));
            }
        } 
        
        return result;
    }

    /**
     * Gets the Node through the synchronized getNode(String), then locks the Node itself so that
     * its maintenance mode is read from the tree once; the initialized flag is set before the
     * read, so later calls skip it.
     */
    public Node getNode(ODCNode nodeODCNode) throws Exception {
        Node result = getNode(OdrUtil.getPath(nodeODCNode));
        // now lazy init some additional data values that came along in the ODCNode
        synchronized (result) {
            if (!result.isInitialized()) {
                if (tc.isDebugEnabled()) Tr.debug(tc, "initializing node " + result);
                result.setInitialized(true);
                if (tc.isDebugEnabled()) Tr.debug(tc, "mode=" + nodeODCNode.getProperty(odc.nodeMaintenanceMode)); 
                result.setMaintenanceMode((String)nodeODCNode.getProperty(odc.nodeMaintenanceMode));
            }
        }
        return result;
    }

    /**
     * Work is done only when the given ODCNode is a different object from the one the Server
     * holds. For example, the start walk binds a server, and a later weight event carrying that
     * same node object skips straight to the return.
     */
    public synchronized Server getServer(ODCNode serverODCNode) throws Exception {
        Server result = getServer(OdrUtil.getPath(serverODCNode));        

        // re-initialize only when the server is bound to a different ODCNode
        synchronized (result) {
            if (serverODCNode != result.getODCNode()) {
                result.setODCNode(serverODCNode);
                // Makes sure the parent Node exists and has its maintenance mode initialized.
                getNode(serverODCNode.getParent()); 

                if (tc.isDebugEnabled()) Tr.debug(tc, "initializing server " + result);

                // re-apply the properties carried by the ODCNode
                result.setWeight(serverODCNode.getIntProperty(odc.serverWeight)); 
                result.setMaintenanceMode((String)serverODCNode.getProperty(odc.serverMaintenanceMode));

                // process cluster membership information
                ODCNode clNode = serverODCNode.getNode(odc.cluster);
                if (clNode == null) {
                    if (tc.isDebugEnabled()) Tr.debug(tc, "server '" + result + "' has no cluster");
                } else result.setCluster(getCluster(clNode));

                ODCNode transportNodes[] = serverODCNode.getNodes(odc.transport);
                for (int i=0; i < transportNodes.length; i++) {
                    ODCNode tNode = transportNodes[i];
                    Boolean valObj = (Boolean)tNode.getProperty(odc.transportIsActive);
                    // A missing active flag counts as inactive, and that transport's endpoints are
                    // skipped.
                    boolean isActive = (valObj != null) && valObj.booleanValue();
                    if (!isActive) {
                        if (tc.isDebugEnabled()) Tr.debug(tc, "transport is not active: " + tNode);
                        continue;
                    }

                    ODCNode endPoints[] = tNode.getNodes(odc.channelChain);
                    // addXdEndPoint ignores paths already in xdEndPointMap, so rebinding a server
                    // does not duplicate endpoints.
                    for (int j=0; j<endPoints.length; j++) addXdEndPoint(endPoints[j]);
                }
            }
        }
        return result;
    }

    // *** basic data structure framework (caches everything we care about) ***
    public synchronized Node getNode(String path) {
        // Creates and stores the Node on a miss, so this never returns null.
        Node result = nodeMap.get(path);
        if (result == null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "creating node '" + path + "'");

            result = new Node(path);
            nodeMap.put(path, result);
        }
        return result;
    }

    /**
     * Creates and stores the Server on a miss, so this never returns null.
     */
    public synchronized Server getServer(String path) {
        Server result = serverMap.get(path);
        if (result == null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "creating server '" + path + "'");

            result = new Server(path);
            serverMap.put(path, result);
        }
        return result;
    }

    /**
     * Removes the Server from serverMap, then tears down each of its endpoints; a failure on one
     * endpoint is logged and the loop goes on to the rest. Nodes and logical mappings are left as
     * they are.
     */
    private synchronized void removeServer(ODCNode server) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "removeServer - " + server);

        // uses the server object already stored, no lookup through the tree needed
        Server removed = serverMap.remove(OdrUtil.getPath(server));
        // A server that was never bound, or was already removed, is a no-op.
        if (removed == null) { if (tc.isEntryEnabled()) Tr.exit(tc, "removeServer - not found"); return; }

        XdEndPoint endPoints[] = removed.getXdEndPoints();

        for (int i=0; i<endPoints.length; i++) {
    
            // Empty protocol slots in the server's endpoint array are skipped.
            if (endPoints[i]!=null) {
                try {
                    removeXdEndPoint(endPoints[i]);
                }
                catch (Exception e) {
                    TrUtil.error(e, this, "removeServer", tc);
                }
            }
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "removeServer - " + server);
    }
    
    /**
     * Lookup by channel chain path; returns null if the endpoint is absent or was removed.
     */
    public synchronized XdEndPoint getEndPoint(String path) {  
        return xdEndPointMap.get(path);
    }
    
    /**
     * Builds the locator in the same form addXdEndPoint uses and looks it up in xdEndPointMap2.
     */
    public XdEndPoint getEndPoint(String host, int port, int transportIndex) {
        return getEndPoint2(makeEndPointPath(host,port,transportIndex));
    }
    
    public synchronized XdEndPoint getEndPoint2(String locator)  {

        return xdEndPointMap2.get(locator);
    }

    /**
     * Joins the parts with slashes; for example host "hostA", port 5060 and transport index 2 give
     * "hostA/5060/2".
     */
    public String makeEndPointPath(String host, int port, int transportIndex) {
        StringBuffer sb = new StringBuffer();
        sb.append(host).append("/").append(port).append("/").append(transportIndex);
        return sb.toString();
    }
    
   
    /**
     * Returns silently when the chain has no CFEndPoint, its transport is inactive, or its path is
     * already known; otherwise creates the endpoint, indexes it in both maps and offers it to
     * every XdCluster.
     */
    private synchronized void addXdEndPoint(ODCNode newEndPoint) throws Exception {
        // *** add item to main endpoint map
        CFEndPoint cfEndPoint = (CFEndPoint)newEndPoint.getProperty(odc.channelChainCFEndpoint);
        String channelChainName = newEndPoint.getPath();

        if (cfEndPoint == null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "addXdEndPoint - no CFEndPoint for " + channelChainName);
            return;
        }

        // *** don't initialize if port is not active!
        Boolean valObj = (Boolean)newEndPoint.getParent().getProperty(odc.transportIsActive);
        boolean isActive = (valObj != null) && valObj.booleanValue();
        if (!isActive) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "addXdEndPoint - transport is not active for " + channelChainName);
            return;
        }
        
        // Repeated add events for the same path keep the first XdEndPoint.
        if (xdEndPointMap.get(channelChainName) != null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "addXdEndPoint - already exists: " + channelChainName);
            return;
        }

        if (tc.isDebugEnabled()) Tr.debug(tc, "addXdEndPoint: " + channelChainName);

        // get the corresponding server
        Server s = getServer(newEndPoint.getParent().getParent());

        String protocolName = ProtocolMap.getProtocolName(cfEndPoint);        
        XdEndPoint ep = new XdEndPoint(channelChainName, cfEndPoint, protocolName, s);

        xdEndPointMap.put(channelChainName, ep);
        
        // The locator uses the resolved host address rather than the host name, so lookups through
        // getEndPoint must pass an address in the same form.
        String locator = makeEndPointPath(cfEndPoint.getAddress().getHostAddress(), cfEndPoint.getPort(), ep.getTransportType());
        if (tc.isDebugEnabled()) Tr.debug(tc, "storing endpoint by path " + locator);
        xdEndPointMap2.put(locator, ep);

        // Must run after both map puts, so clusters see an endpoint that is already fully indexed.
        updateMembership(ep);

    }
        
    /**
     * Follows the same sequence as addXdEndPoint: activity check, duplicate check by path, server
     * lookup, double indexing and membership update.
     */
    private synchronized void addXdEndPoint2(ODCNode newEndPoint) throws Exception {
        // *** add item to main endpoint map
        CFEndPoint cfEndPoint = (CFEndPoint)newEndPoint.getProperty(odc.channelChainCFEndpoint);
        String channelChainName = newEndPoint.getPath();
        // *** don't initialize if port is not active!
        Boolean valObj = (Boolean)newEndPoint.getParent().getProperty(odc.transportIsActive);
        boolean isActive = (valObj != null) && valObj.booleanValue();
        if (!isActive) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "addXdEndPoint2 - transport is not active for " + channelChainName);
            return;
        }
        if (tc.isDebugEnabled()) Tr.debug(tc, "addXdEndPoint2: " + channelChainName);

        if (xdEndPointMap.get(channelChainName) != null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "addXdEndPoint2 - already exists: " + channelChainName);
            return;
        }

        // get the corresponding server
        Server s = getServer(newEndPoint.getParent().getParent());

        String protocolName = ProtocolMap.getProtocolName(cfEndPoint);        
        XdEndPoint ep = new XdEndPoint(channelChainName, cfEndPoint, protocolName, s);
        
        xdEndPointMap.put(channelChainName, ep);
        
        String locator = makeEndPointPath(cfEndPoint.getAddress().getHostAddress(), cfEndPoint.getPort(), ep.getTransportType());
        if (tc.isDebugEnabled()) Tr.debug(tc, "storing endpoint by path " + locator);
        xdEndPointMap2.put(locator, ep);

        updateMembership(ep);

    }

    /**
     * Offers the endpoint to every registered XdCluster, and each cluster decides for itself
     * whether to add or drop it.
     */
    public synchronized void updateMembership(XdEndPoint c) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "updateMembership - " + c);

        Collection<XdCluster> cAll = xdClusterMap.values();

        for (XdCluster cl:cAll) {
            cl.updateMembership(c);
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "updateMembership - " + c);
    }

    /**
     * Looks the endpoint up by path and removes it; an unknown path simply returns.
     */
    private synchronized void removeXdEndPoint(ODCNode endPoint) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "removeXdEndPoint " + endPoint.getPath());

        XdEndPoint ep = xdEndPointMap.remove(endPoint.getPath());
        if (ep==null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "removeXdEndPoint - not found");
            return;
        }

        removeXdEndPoint(ep);

        if (tc.isDebugEnabled()) Tr.debug(tc, "removeXdEndPoint: " + endPoint.getPath());
    }

    // removes all traces of this endpoint: maps, server slot and cluster memberships
    private synchronized void removeXdEndPoint(XdEndPoint c) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "removeXdEndPoint " + c);

        // Removing the entry again is harmless when coming from removeXdEndPoint(ODCNode); it is
        // needed when removeServer calls this method directly.
        xdEndPointMap.remove(c.getPath());
        // Clears the server's slot for this endpoint's protocol index so the server no longer
        // routes to it.
        c.getServer().setXdEndPoint(c.getProtocolIndex(), null);
        c.removeFromAllClusters();
        
        // Rebuilds the locator from the endpoint's remote address, port and transport type; it has
        // to match the string built in addXdEndPoint or the xdEndPointMap2 entry stays behind.
        String locator = makeEndPointPath(c.getRemoteAddress().getAddress().getHostAddress(), c.getRemotePort(), c.getTransportType());
        if (tc.isDebugEnabled()) Tr.debug(tc, "removing endpoint by path " + locator);
        xdEndPointMap2.remove(locator);
        
        if (tc.isDebugEnabled()) Tr.debug(tc, "removeXdEndPoint: " + c);
        
    }

    /*
     * 
     * Using the cluster framework (UCF) to find SIP containers and the
     * logical-to-physical server mappings.
     * 
     */

    private final ClusterService clusterService = ClusterServiceFactory.getClusterService();
    /**
     * Used only by UCFGetAttributes to read the attributes already set on a server identity.
     */
    private final ClusterManagement clusterManagement = ClusterManagementFactory.getClusterManagement();

    // initialize the set of known servers
    private void UCFStart() throws Exception {

        // Registers for cluster activation before reading the active cluster set, so clusters
        // activated afterwards still arrive through notify.
        if (tc.isEntryEnabled()) Tr.entry(tc, "UCFStart");

        ClusterActivationObserver.registerListener(this);
        Set clusters = clusterService.getActiveClusterSet();

        Iterator it = clusters.iterator();
        while (it.hasNext()) {
             UCFAddCluster( ( Identity ) ( it.next() ) );
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "UCFStart");
    }

    // *** UCF callbacks

    public void notify(Identity clusterId, String type) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "UCF notify clusterId=" + clusterId + ", type=");

        // Only "Cluster.Added" is handled; any other activation type is ignored.
        if (type.equals("Cluster.Added")) {
            UCFAddCluster(clusterId);
        }
    }

    /**
     * Every Throwable is caught and logged, so no failure propagates back into the cluster
     * framework.
     */
    public void notify(Identity id, String type, Object info) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "UCF notify id=" + id + ", type=" + type + ", info=" + info);

        try {
            // Member events are handled only for cluster identities, and the info object is the
            // member's server identity.
            if (type.equals("member.added")) {
                if (isClusterIdentity(id)) {
                    UCFAddServer((Identity)info);     
                } 
            } else if (type.equals("member.removed")) {
                if (isClusterIdentity(id)) {
                    UCFRemoveServer((Identity)info);
                }    
            } else if (type.equals("type.attribute.added")) {
                // SIP_CONTAINER_READY enables SIP routing on the server; any other non-null
                // attribute is taken as a logical server name.
                if (info!=null) {
                     if (info.equals("SIP_CONTAINER_READY")) {
                         markSipContainerReady(id);
                     } else {
                         UCFAddLogicalMapping(info, id);
                     }
                }
            }
        } 
        catch (Throwable t) { 
            TrUtil.error(t, this, "notify", tc); 
        }
    }

    /**
     * The server is looked up by its UCF path and created if unknown, so readiness can be recorded
     * before the ODC tree reports the server.
     */
    private synchronized void markSipContainerReady(Identity id) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "markSipContainerReady serverId=" + id);

        if (!isServerIdentity(id)) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "markSipContainerReady - not a server id");
            return;
        }

        if (tc.isDebugEnabled()) Tr.debug(tc, "SIP Container on server " + id + " is initialized.");

        Server s = getServer(UCFGetServerPath(id));
        s.allowSipRouting();
                
    }

    /**
     * Not synchronized; interest in member events is registered before the member list is read, so
     * a member added in between still arrives through notify. A server seen twice causes no harm,
     * since interest is guarded by attributeListeners and mappings are overwritten.
     */
    private void UCFAddCluster(Identity ci) {
        // not synched
        if (tc.isEntryEnabled()) Tr.entry(tc, "UCFAddCluster id=" + ci);

        if (!isClusterIdentity(ci)) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "UCFAddCluster - not a cluster id");
            return;
        }

        // capture interesting events for servers in the cluster -- learn new member
        // and lose members
        clusterService.registerInterest(this, ci, "member.added");
        clusterService.registerInterest(this, ci, "member.removed");

        // learn about current cluster members; later ones arrive via notify
        Identity[] servers = clusterService.getMemberIdentities(ci);
        for (int i = 0;i < servers.length; i++) {
             UCFAddServer(servers[i]); 
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "UCFAddCluster id=" + ci);
    }

    /**
     * Registers once for attribute additions on the server, then processes the attributes it
     * already has, because the interest covers only later additions.
     */
    private void UCFAddServer(Identity sid) {
        // not synched
        if (tc.isEntryEnabled()) Tr.entry(tc, "UCFAddServer id=" + sid);

        if (!isServerIdentity(sid)) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "UCFAddServer - not a server id");
            return;
        }

        // learn about logical server name mappings
        synchronized (attributeListeners) {
          // The check and the add run under the same lock, so two threads cannot both register
          // interest for one server.
          if (!attributeListeners.contains(sid)) {
            clusterService.registerInterest(this, sid, "type.attribute.added");
            attributeListeners.add(sid);
          }
        }
        Set attrs = UCFGetAttributes(sid);
        if (attrs != null) {
            Iterator i = attrs.iterator();
            while (i.hasNext()) {

                Object o = i.next();
                // Null attributes are skipped.
                if (o == null) continue;

                if (o.equals("SIP_CONTAINER_READY")) {
                    markSipContainerReady(sid);     
                } else UCFAddLogicalMapping(o, sid);
            }
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "UCFAddServer id=" + sid);
    }

    /**
     * Only the logical-name mappings pointing at this server are removed; the Server object stays,
     * because endpoints and clusters still refer to it.
     */
    private synchronized void UCFRemoveServer(Identity serverId) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "UCFRemoveServer id=" + serverId);

        if (!isServerIdentity(serverId)) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "UCFAddServer - not a server id");
            return;
        }

        // the server itself stays: its end points and clusters refer to it
        String path = UCFGetServerPath(serverId);

        // entries are matched by value, so remove them through the iterator
        for(Iterator i = serverByLogicalName.entrySet().iterator();
                i.hasNext();) {

            Map.Entry e = (Map.Entry) i.next();

            Server x = (Server)e.getValue();
            // Entries are compared by physical path; null values are skipped.
            if ((x!=null) && x.getPath().equals(path)) {
                if (tc.isDebugEnabled()) Tr.debug(tc, "removing logical="+e.getKey() + " physical="+path);
                i.remove();
            }
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "UCFRemoveServer id=" + serverId);
    }

    /**
     * A later mapping for the same logical name replaces the earlier one.
     */
    private synchronized void UCFAddLogicalMapping(Object info, Identity server) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "UCFAddLogicalMapping logicalName=" + info + " serverId=" + server);

        if (!isServerIdentity(server)) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "UCFAddLogicalMapping - not a server id");
            return;
        }

        Server remote = getServer(UCFGetServerPath(server));
        serverByLogicalName.put(info,remote);
    }

    /**
     * Builds "cell/node/server", for example "cellA/node1/server1"; this must match the paths
     * OdrUtil.getPath gives for ODC server nodes, or UCF lookups create Server objects separate
     * from the tree's.
     */
    private String UCFGetServerPath(Identity id) {
        // builds cell/node/server; UCF has no type info for a full ODC pathname

        StringBuffer abbrev = new StringBuffer();

        abbrev.append(UCFGetCellName(id)).append("/");
        abbrev.append(UCFGetNodeName(id)).append("/");
        abbrev.append(UCFGetServerName(id));

        return abbrev.toString();
    }


    private Set UCFGetAttributes(Identity id) {
        return clusterManagement.getAttributes( id );
    }

    /**
     * Any exception from the identity mapping counts as "not a cluster".
     */
    private boolean isClusterIdentity(Identity id) {
        try {
            return ((IdentityMapping
                            .getClusterNameFromClusterIdentity(id) != null)
                    && (IdentityMapping.getCellNameFromIdentity(id) != null));
        } catch (Exception x) {
            return false;
        }
    }

    /**
     * A server identity needs the server, node and cell names all present; any exception counts as
     * "not a server".
     */
    private boolean isServerIdentity(Identity id) {
        try {
            return ((IdentityMapping
                            .getServerNameFromClusterMemberIdentity(id) != null)
                    && (IdentityMapping
                            .getNodeNameFromClusterMemberIdentity(id) != null)
                    && (IdentityMapping.getCellNameFromIdentity(id) != null));
        } catch (Exception x) {
            return false;
        }
    }

    /**
     * Throws when the name is missing; callers check isServerIdentity first, so this should not be
     * reached with a non-server identity.
     */
    private String UCFGetCellName(Identity id) {
        String s = IdentityMapping.getCellNameFromIdentity(id);
        if (s == null) {
            throw new RuntimeException(
                    "UCF failure: getCellNameFromIdentity failed on " + id);
        }
        return s;
    }

    private String UCFGetNodeName(Identity id) {

        String s = IdentityMapping
                .getNodeNameFromClusterMemberIdentity(id);
        if (s == null) {
            throw new RuntimeException(
                    "UCF failure: getNodeNameFromClusterMemberIdentity failed on "
                            + id);
        }
        return s;
    }

    private String UCFGetServerName(Identity id) {
        String s = IdentityMapping
                .getServerNameFromClusterMemberIdentity(id);
        if (s == null) {
            throw new RuntimeException(
                    "UCF failure: getServerNameFromClusterMemberIdentity failed on "
                            + id);
        }
        return s;
    }
    
    
    // ***************************************************************************
    // * dumps affinity information to the logBuffer displaying logical-to-physical
    // * server mappings.
    // ***************************************************************************
    public synchronized void dumpAffinityInfo(LogBuffer logBuffer) {
        logBuffer.add("*** Logical-To-Physical Server Mapping Table ***").nl().indent();
        
        // Works on a copy of the keys taken under this object's lock.
        Object sbln[] = serverByLogicalName.keySet().toArray();
        for (int i=0; i<sbln.length; i++) {
            Server s = (Server)serverByLogicalName.get(sbln[i]);
            // A logical name mapped to null is printed as "null".
            String path = s != null ? s.getPath() : "null";
            logBuffer.add("logical=").add((String)sbln[i]).add("\t---> physical=").add(path).nl();
        }
        
        logBuffer.unindent();
    }

    // ***************************************************************************
    // * dumps cluster information to the logBuffer displaying the servers
    // * within a cluster.
    // ***************************************************************************
    public synchronized void dumpClusterInfo(LogBuffer logBuffer) {
        logBuffer.add("*** Cluster Information ***").nl().indent();
        
        Set keys = xdClusterMap.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
             String membershipExpression = (String)it.next();
             // A key mapped to null is reported as "no cluster found".
             XdCluster c = xdClusterMap.get(membershipExpression);

             logBuffer.add("membership expression: ").add(membershipExpression).nl().indent();
             if (c == null) {
                 logBuffer.add("no cluster found").nl();
             } else {
                 XdClusterMember[] members = c.getMembers();
                 for (int i=0;i<members.length;i++) {
                      // Members are cast to XdEndPoint, so every member added to an XdCluster must
                      // be an XdEndPoint.
                      XdEndPoint endPoint = ( XdEndPoint ) members[i];   
                      Server s = endPoint.getServer();
                      logBuffer.add("member: server ").add(s.getPath()).add(", port ").add(endPoint.getRemotePort()).nl();
                 }
             }
             logBuffer.unindent();
        }
        
        logBuffer.unindent();
    }

}
