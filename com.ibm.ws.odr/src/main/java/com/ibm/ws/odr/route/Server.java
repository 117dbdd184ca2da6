package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.OdrConfig;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.ac.AC1;
import com.ibm.ws.odr.ac.AC2;
import com.ibm.ws.odr.ac.AC3;
import com.ibm.ws.odr.ac.AC3b;
import com.ibm.ws.odr.ac.AC4;
import com.ibm.ws.odr.ac.AC4b;
import com.ibm.ws.odr.ac.AC5;
import com.ibm.ws.odr.util.ProtocolMap;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsmm.rqm.ServerConcurrencyTracker;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.odr.XdServerStats;

/**
 * Represents an application server.
 */
public class Server implements XdServerStats {

    private static final TraceComponent tc = TrUtil.register(Server.class);

    /**
     * Represents a Server which is not available.
     */
    public static final Server NOT_AVAILABLE = new Server("none/none/none");


    /**
     * Default maintenance mode.
     */
    public static final String DEFAULT_MAINTENANCE_MODE = "false";

    /**
     * A zero-length array.
     */
    public static final Server[] NO_SERVERS = new Server[0];

    /**
     * A zero-length array.
     */
    private static final String[] NO_STRINGS = new String[0];

    /**
     * ODC API.
     */
    private static final XDODCHelper odc = XDODCHelper.getXdInstance();

    /**
     * The fully-qualified path to this server:
     * <ul>
     *   <li><i>cell</i>/<i>node</i>/<i>server</i><li>
     * </ul>
     */
    private final String path;

    /**
     * The name of the cell which contains this
     * server (from the {@link #path}).
     */
    private final String cellName;

    /**
     * The name of the node which contains this
     * server (from the {@link #path}).
     */
    private final String nodeName;

    /**
     * The name of this server (from the {@link #path}).
     */
    private final String name;

    /**
     * The server's endpoints indexed by protocol suite index.
     */
    private final XdEndPoint[] endpoints;

    /**
     * The node to which this server belongs.
     */
    private final Node node;

    /**
     * The ODC node associated with this server.
     */
    private ODCNode odcNode = null;

    /**
     * The cluster which contains this server.
     * This may be null if the server has not been
     * mapped to a cluster.
     */
    private Cluster cluster = null;

    /**
     * The name of this server's cluster.
     */
    private String clusterName = null;

    /**
     * The maintenance mode.
     */
    private String maintenanceMode = DEFAULT_MAINTENANCE_MODE;

    /**
     * Is the server selectable for affinity?
     */
    private boolean selectableForAffinity = true;

    /**
     * Is the server selectable for load balancing?
     */
    private boolean selectableForLoadBalancing = false;

    /**
     * The server weight.
     */
    private int weight = 0;

    /**
     * The admission control instance for this server.
     */
    private AdmissionControl admissionControl = null;

    /**
     * Concurrency trackers indexed by protocol suite index.
     */
    private final ServerConcurrencyTracker[] concurrencyTrackers;

    /**
     * The number of admission control permits granted.
     * This is reset to zero each time the admission
     * ratio is read.
     */
    private long admissionControlPermitCount = 0;

    /**
     * The number of admission control requests rejected.
     * This is reset to zero each time the admission
     * ratio is read.
     */
    private long admissionControlRejectCount = 0;

    /**
     * Indicates that the SIP container is ready and the
     * server may be selected for load balancing.
     */
    private boolean sipContainerReady = false;

    //----------------------------------------------------------------------
    public Server(String path) {
        // The path must have exactly three slash-separated parts; for example "c1/n1/s1" gives
        // cell "c1", node "n1" and server "s1".
        this.path = path;
        String[] p = path.split("/");
        // Trailing empty parts are dropped by split, so "c1/n1/" yields two parts and is rejected,
        // while "c1//s1" yields three and is accepted with an empty node name.
        if (p.length != 3)
            throw new RuntimeException("invalid server format: '"+path+"'; expecting <cell>/<node>/<server>");
        cellName = p[0];
        nodeName = p[1];
        name = p[2];
        // The node is looked up by "cell/node", so even NOT_AVAILABLE, built when the class loads,
        // resolves node "none/none" and registers itself with it.
        node = RouteMgr.getInstance().getNode(p[0]+"/"+p[1]);
        // This registers the server with its node before the endpoint and tracker arrays below
        // have been created.
        node.addServer(this);
        // Server endpoints:
        endpoints = new XdEndPoint[ProtocolMap.getNumProtocols()];
        for (int i = 0;i < endpoints.length;i++)
            endpoints[i] = null;
        // Concurrency trackers:
        concurrencyTrackers = new ServerConcurrencyTracker[ProtocolSuite.ALL.length];
        for (int i = 0;i < concurrencyTrackers.length;i++)
            concurrencyTrackers[i] = null;
    }

    //----------------------------------------------------------------------
    /**
     * Returns the associated ODC node.
     */
    public ODCNode getODCNode() {
        return odcNode;
    }

    //----------------------------------------------------------------------
    /**
     * Sets the ODC node for this application server; also
     * creates admission control instance.
     */
    public void setODCNode(ODCNode odcNode) {
        // A null node clears the ODC node but keeps whatever admission control instance was set
        // before.
        this.odcNode = odcNode;
        if (odcNode != null)
            admissionControl = OdrManagerFactory.getManager().getAdmissionControl(odcNode, null);
    }

    //----------------------------------------------------------------------
    /**
     * Returns the node to which this server belongs.
     */
    public Node getNode() {
        return node;
    }

    //----------------------------------------------------------------------
    /**
     * Returns the name of the cell which contains this
     * server.
     *
     * @return the cell name
     */
    public String getCellName() {
        return cellName;
    }

    //----------------------------------------------------------------------
    /**
     * Returns the name of the node which contains this
     * server.
     *
     * @return the node name
     */
    public String getNodeName() {
        return nodeName;
    }

    //----------------------------------------------------------------------
    /**
     * Returns the name of this server.
     */
    public String getName() {
        return name;
    }

    //----------------------------------------------------------------------
    /**
     * Returns the path of this server.
     */
    public String getPath() {
        return path;
    }

    //----------------------------------------------------------------------
    /**
     * Returns the cluster path for this server (or <tt>null</tt>
     * if not members of a cluster).
     */
    public String getClusterPath() {
        if (cluster == null) return null;
        return cluster.getPath();
    }

    //----------------------------------------------------------------------
    /**
     * Returns the paths to the modules running on this server. The
     * returned array will be zero-length (but not null)
     * if the server is not a member of a cluster.
     */
    public String[] getModulePaths() {
        // The shared empty array is returned, so callers must not rely on getting a distinct
        // instance.
        if (cluster == null) return NO_STRINGS;
        return cluster.getModulePaths();
    }

    //----------------------------------------------------------------------
    public Cluster getCluster() {
        return this.cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
        if (cluster == null) 
            this.clusterName = null;
        else
            this.clusterName = cluster.getName();
    }

    //----------------------------------------------------------------------
    public boolean isSelectableForAffinity() {
        return this.selectableForAffinity;
    }

    //----------------------------------------------------------------------
    public boolean isSelectableForLoadBalancing() {
        return this.selectableForLoadBalancing;
    }

    //----------------------------------------------------------------------
    public String getMaintenanceMode() {
        return maintenanceMode;
    }

    //----------------------------------------------------------------------
    public void setMaintenanceMode(String maintenanceMode) throws Exception {
        if (maintenanceMode == null || maintenanceMode.length() == 0)
            maintenanceMode = DEFAULT_MAINTENANCE_MODE;
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setMaintenanceMode server='"+this+"' "+
                     "newMode='"+maintenanceMode+"'"+" oldMode='"+this.maintenanceMode+"'");
        synchronized (this) {
            // Re-applying the current mode returns early, so neither the flags, the weight nor
            // endpoint membership are touched.
            if (maintenanceMode.equals(this.maintenanceMode))
                return;
            // Ignored modes:
            if ((maintenanceMode.indexOf("inprogress") != -1) || 
                ("stop".equalsIgnoreCase(maintenanceMode)))
                return;
            if ("affinity".equalsIgnoreCase(maintenanceMode)) {
                selectableForAffinity = true;
                selectableForLoadBalancing = true;
            } else if ("break".equalsIgnoreCase(maintenanceMode)) {
                selectableForAffinity = false;
                selectableForLoadBalancing = false;
            } else if ("false".equalsIgnoreCase(maintenanceMode)) {
                selectableForAffinity = true;
                selectableForLoadBalancing = true;
            } else {
                // An unknown mode throws before any field is changed, so the previous mode and
                // flags stay in force.
                throw new IllegalArgumentException("invalid maintenance mode: '"+
                                                   maintenanceMode+"'");
            }
            // No load balancing until the SIP container is ready:
            if (sipContainerReady == false) {
                selectableForLoadBalancing = false;
                if (tc.isDebugEnabled()) Tr.debug(tc, "reset selectableForLoadBalancing");
            }
            // Update the weight:
            String oldMode = this.maintenanceMode;
            // The new mode is stored before setWeight() runs, because setWeight() reads it to
            // decide whether a zero weight must be raised to 1. The call re-enters this object's
            // lock, which is already held.
            this.maintenanceMode = maintenanceMode;
            // Leaving "affinity" with weight 1 requests weight 0, but setWeight() still stores 1
            // if the new mode or the node's mode is not "false". Entering "affinity" sets weight
            // 1.
            if (getWeight() == 1 && oldMode.equals("affinity"))
                setWeight(0);
            else if (this.maintenanceMode.equals("affinity"))
                setWeight(1);
        }
        // Update cluster membership status for endpoints:
        updateMembership();
    }

    //----------------------------------------------------------------------
    /**
     * Returns the weight for this server.
     */
    public int getWeight () {
        return weight;
    }

    //----------------------------------------------------------------------
    /**
     * Updates the weight of this server. If the weight
     * has changed, {@link XdEndPoint#weightChanged()} will be
     * called for each of this server's end points.
     */
    public synchronized void setWeight(int w) {
        // Force non-zero weight if in maintenance mode:
        if (w == 0 && 
            (!maintenanceMode.equals(Server.DEFAULT_MAINTENANCE_MODE) ||
             !node.getMaintenanceMode().equals(Server.DEFAULT_MAINTENANCE_MODE))) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "updated weight to 1 as server is in maintenance mode");
            w = 1;
        }
        if (w == weight) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "server '"+this+"' weight not changed from "+w);
            return;
        }
        if (tc.isDebugEnabled())
            Tr.debug(tc, "server '"+this+"' weight changed from "+weight+" to "+w);
        weight = w;
        for (int i = 0;i < endpoints.length;i++) {
            XdEndPoint endpoint = endpoints[i];
            if (endpoint != null)
                endpoint.weightChanged();
        }
    }
 
    //----------------------------------------------------------------------
    /**
     * Returns the current concurrency.
     */
    public int getCurExec(XdServiceContextImpl serviceContext) {
        // The tracker for each protocol suite is created on first use, with the cluster name
        // current at that moment. A later setCluster() does not replace a tracker that already
        // exists.
        ProtocolSuite ps = serviceContext.getProtocolSuite();
        int index = ps.getIndex();
        if (concurrencyTrackers[index] == null) {
            concurrencyTrackers[index] = ps.getServerConcurrencyTracker(cellName, clusterName, nodeName, name);
        }
        return concurrencyTrackers[index].getCurExec();
    }

    //----------------------------------------------------------------------
    /**
     * Returns the admission control instance for this server.
     */
    public AdmissionControl getAdmissionControl() {
        return admissionControl;
    }

    //----------------------------------------------------------------------
    /**
     * Sets the admission percentage for this server.
     * The percentage specifies the proportion of incoming
     * requests which will be admitted. If the configured
     * admission control type is not "1", this
     * method is a no-op.
     *
     * @param percentage the percentage
     */
    public synchronized void setAdmissionPercentage(int percentage) {
        // Only admission control type "1" replaces the instance here. Endpoints are told
        // afterwards so they can pick up the new instance.
        if (OdrConfig.getInstance().getAdmissionControlType().equals("1")) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "setAdmissionPercentage to "+percentage+" for "+this);
            admissionControl = OdrManagerFactory.getManager().getAdmissionControl(percentage);
            for (int i = 0;i < endpoints.length;i++) {
                XdEndPoint endpoint = endpoints[i];
                if (endpoint != null) endpoint.admissionControlChanged();
            }
        }
    }

    //----------------------------------------------------------------------
    /**
     * Updates the admission control data for this server.
     */
    public void updateAdmissionControl() {
        try {
            // The field is read once so that the type test sees a single instance. Only the AC1
            // branch replaces the field; the other types are updated in place.
            AdmissionControl ac = admissionControl;
            // With no ODC node this returns quietly, even when no admission control has been set.
            if (odcNode == null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "can't update admission control for '"+this+"'; no ODC node");
                return;
            }
            // Update the server's admission control instance:
            if (ac instanceof AC1) {
                // AC1 uses the server's maximum importance level:
                int impLevel = odcNode.getIntProperty(odc.serverMaxImportanceLevel);
                admissionControl = OdrManagerFactory.getManager().getAdmissionControl(impLevel);
            } else if (ac instanceof AC2) {
                // AC2 uses the server's memory usage:
                int usedPercentage = odcNode.getIntProperty(odc.serverPercentageMemUsed);
                ((AC2) admissionControl).setPercentageOfHeapUsed(usedPercentage);
            } else if (ac instanceof AC3) {
                ((AC3) admissionControl).updateRateLimit();
            } else if (ac instanceof AC3b) {
                ((AC3b) admissionControl).updateRateLimit();
            } else if (ac instanceof AC4) {
                ((AC4) admissionControl).updateRateLimit();
            } else if (ac instanceof AC4b) {
                ((AC4b) admissionControl).updateRateLimit();
            } else if (ac instanceof AC5) {
                // nothing to update for AC5
            } else {
                // A null admission control fails every instanceof test and ends up here.
                throw new IllegalStateException("null admission control");
            }
        }
        catch (Exception e) {
            // Checked and unchecked failures alike, including the state error above, leave as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    //----------------------------------------------------------------------
    /**
     * Returns the end point for the specified
     * protocol suite. A null may be returned if no such
     * end point exists.
     *
     * @param suiteIndex the protocol suite index
     * @return the end point
     */
    public synchronized XdEndPoint getXdEndPoint(int suiteIndex) {
        // suiteIndex must lie within the endpoint array, which is sized by
        // ProtocolMap.getNumProtocols().
        return endpoints[suiteIndex];
    }

    //----------------------------------------------------------------------
    /**
     * Returns all end points for this server.
     * The contents of the array are indexed by
     * protocol suite index.
     */
    public XdEndPoint[] getXdEndPoints() {
        // This is the internal array itself, so writes by the caller change this server's
        // endpoints without taking its lock.
        return endpoints;
    }

    //----------------------------------------------------------------------
    protected synchronized void setXdEndPoint(int suiteIndex, XdEndPoint endpoint) {
        endpoints[suiteIndex] = endpoint;
    }

    //----------------------------------------------------------------------
    /**
     * Updates all XD end points' cluster membership for
     * this server.
     */
    public void updateMembership() throws Exception {
        if (tc.isEntryEnabled()) 
            Tr.entry(tc, "updateMembership - "+this);
        for (int i = 0;i < endpoints.length;i++) {
            XdEndPoint ep = endpoints[i];
            if (ep != null)
                ep.updateMembership();
        }
        if (tc.isEntryEnabled()) 
            Tr.exit(tc, "updateMembership - "+this);
    }

    //----------------------------------------------------------------------
    /**
     * Increments the admission control permit count for this server's data.
     */
    public synchronized void incrementAdmissionControlPermitCount() {
        admissionControlPermitCount++;
    }

    //----------------------------------------------------------------------
    /**
     * Increments the admission control reject count for this server's data.
     */
    public synchronized void incrementAdmissionControlRejectCount() {
        admissionControlRejectCount++;
    }

    //----------------------------------------------------------------------
    /**
     * Returns the ratio of admission control permit/reject counts.
     * The returned array has two elements [numYes,numReqs]:
     * <ul>
     *   <li>numYes: the number of incoming requests for which admission control permits were granted</li>
     *   <li>numReqs: the total number of incoming requests for this server</li>
     * </ul>
     * Note that calling this method will reset both
     * counters to zero.
     */
    public synchronized long[] getAdmissionRatio() {
        // For example, 3 permits and 1 reject give [3, 4]. With no traffic since the last call the
        // result is [0, 0]. Both counts are read and cleared under the same lock, so no increment
        // falls between the read and the reset.
        long result[] = new long[] { admissionControlPermitCount,
                                     admissionControlPermitCount+admissionControlRejectCount };
        admissionControlPermitCount = 0;
        admissionControlRejectCount = 0;
        return result;
    }

    //----------------------------------------------------------------------
    /**
     * Marks the SIP container of this server as ready. The server
     * becomes selectable for load balancing if its maintenance
     * mode is "affinity" or "false".
     */
    public synchronized void allowSipRouting() {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "allowSipRouting server='"+this);
        sipContainerReady = true;
        // Other modes only record readiness, and setMaintenanceMode() applies it later. Mode names
        // are compared case-sensitively here.
        if (maintenanceMode.equals("affinity") || maintenanceMode.equals("false"))
            selectableForLoadBalancing = true;
    }

    //----------------------------------------------------------------------
    public String toString() {
        // Trace messages identify the server by this path.
        return this.path;
    }

} // end of class Server
