package com.ibm.ws.odr;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.route.Cluster;
import com.ibm.ws.odr.route.Server;
import com.ibm.ws.odr.route.XdCluster;
import com.ibm.ws.odr.route.XdClusterMember;
import com.ibm.ws.odr.route.XdClusterSelector;
import com.ibm.ws.odr.route.XdEndPoint;
import com.ibm.ws.odr.route.XdTargetDescriptor;
import com.ibm.ws.odr.throttle.Executable;
import com.ibm.ws.odr.util.ProtocolMap;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.xd.util.XDUtil;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.dwlm.client.TargetDescriptor;
import com.ibm.wsspi.dwlm.client.TargetDescriptorCallback;
import com.ibm.wsspi.dwlm.client.TargetServerApplication;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.odr.ReasonCode;
import com.ibm.wsspi.odr.XdDebugGroup;
import com.ibm.wsspi.odr.XdServiceContext;
import com.ibm.wsspi.odr.rule.RouteAction;
import com.ibm.wsspi.odr.rule.SlaAction;
import com.ibm.wsspi.proxy.filter.ProxyServiceContext;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;
import com.ibm.wsspi.trace.TrContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * One context per request. release() clears every field through resetObject so the object can be
 * reused. TargetDescriptor calls are passed on to xdTargetDescriptor.
 */
public abstract class XdServiceContextImpl extends Decisions implements XdServiceContext, TargetDescriptor, Executable
{
    private static final TraceComponent tc = TrUtil.register(XdServiceContextImpl.class);

    /**
     * nextDouble returns values in [0, 1), so -1.0 can never be a real draw.
     */
    private static final double ADMISSION_CONTROL_NO_RANDOM_VALUE = -1.0;

    /**
     * Entries are reused across requests. Only timeMarkerListSize says how many are live.
     */
    private class TimeMarker
    {
        public String filterName;
        public String markerName;
        public long time;
    }

    /**
     * -1 until OdrService sets the real index at startup.
     */
    protected static int proxyServiceContextKey = -1;

    /**
     * Sets the proxyServiceContextKey.
     * 
     * @param pSetProxyServiceContextKey
     *            The proxyServiceContextKey to set.
     */
    public static void setProxyServiceContextKey(int pSetProxyServiceContextKey)
    {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setProxyServiceContextKey to " + pSetProxyServiceContextKey);
        proxyServiceContextKey = pSetProxyServiceContextKey;
    }

    protected final ProtocolSuite protocolSuite;

    // members that have been selected (even if rejected)
    protected Set<XdClusterMember> selectedMembers;

    // members that have been rejected (due to admission control)
    protected Set<XdClusterMember> rejectedMembers;

    // random value used for admission control
    protected final Random random;

    protected ProxyServiceContext proxyServiceContext;

    protected RouteAction routeAction;

    protected SlaAction slaAction;

    protected XdClusterSelector xdClusterSelector;

    protected XdCluster xdCluster;

    protected XdEndPoint xdEndPoint;

    protected boolean affinity;

    protected Cluster cluster;

    protected Server server;

    protected ODCNode clusterNode;

    protected ODCNode moduleNode;

    protected ODCNode transactionClassNode;

    protected ODCNode serviceClassNode;

    protected ODCNode serviceGoalNode;

    protected int importance;

    protected long startTime;

    protected long execTime;

    protected String debugDescriptor;

    protected StringBuffer debugBuffer;

    protected Object error;

    protected XdTargetDescriptor xdTargetDescriptor;

    protected boolean skippedMemberDueToAdmissionControl;

    protected double admissionControlRandomValue;

    protected ReasonCode reasonCode;

    // used to pass in a TraceContext
    protected final TrContext trContext;

    protected String where;

    protected String curFilterName;

    protected final ArrayList<TimeMarker> timeMarkerList = new ArrayList<TimeMarker>();

    protected int timeMarkerListSize = 0;

    protected String suspendedByWhom;

    protected long suspendStartTime;

    protected XdServiceContextImpl(ProtocolSuite pProtocolSuite)
    {
        protocolSuite = pProtocolSuite;

        // random value used for admission control
        random = ((OdrManagerImpl) OdrManagerFactory.getManager()).getAdmissionControlRandom();

        // used to pass in a TraceContext
        trContext = TrUtil.obtainTrContext();

        // Creates the member sets, so it must run here. Subclass overrides of resetObject run
        // before the subclass constructor body.
        resetObject();

    }

    /**
     * returns the protocol suite of this request
     * 
     * @return the protocol suite
     */
    public ProtocolSuite getProtocolSuite()
    {
        return protocolSuite;
    }

    /**
     * Returns the proxyServiceContext.
     * 
     * @return Returns the proxyServiceContext.
     */
    public ProxyServiceContext getProxyServiceContext()
    {
        return proxyServiceContext;
    }

    /**
     * Sets the proxyServiceContext.
     * 
     * @param pPSC
     *            The proxyServiceContext to set.
     */
    protected void setProxyServiceContext(ProxyServiceContext pPSC)
    {
        proxyServiceContext = pPSC;
    }

    public RouteAction getRouteAction()
    {
        return routeAction;
    }

    public void setRouteAction(RouteAction ra)
    {
        this.routeAction = ra;
    }

    public SlaAction getSlaAction()
    {
        return slaAction;
    }

    public void setSlaAction(SlaAction pSA)
    {
        this.slaAction = pSA;
    }

    public XdClusterSelector getXdClusterSelector()
    {
        return xdClusterSelector;
    }

    public void setXdClusterSelector(XdClusterSelector pXdClusterSelector)
    {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setXdClusterSelector to " + pXdClusterSelector + " for " + this);
        this.xdClusterSelector = pXdClusterSelector;
    }

    public XdEndPoint getXdEndPoint()
    {
        return xdEndPoint;
    }

    public boolean setXdEndPoint(Server server) throws Exception
    {
        // Picks the server's endpoint for this request's protocol. Returns false and changes
        // nothing if the server has no transport for it.
        int protocolIndex = ProtocolMap.getProtocolIndex(this);
        XdEndPoint nextEndPoint = server.getXdEndPoint(protocolIndex);
        if (nextEndPoint == null)
        {
            if (tc.isDebugEnabled())
            {
                Tr.debug(tc, "setXdEndPoint: no transport found for protocol " + ProtocolMap.getProtocolName(protocolIndex)
                                + " in server " + server);
            }
            return false;
        }
        setXdEndPoint(nextEndPoint);
        setServer(nextEndPoint.getServer());
        setCluster(nextEndPoint.getServer().getCluster());
        if (tc.isDebugEnabled())
        {
            Tr.debug(tc, "setXdEndPoint: endpoint=" + nextEndPoint + ", cluster=" + nextEndPoint.getServer().getCluster());
        }
        return true;
    }

    /**
     * A non-null endpoint sets the cluster and is recorded as selected. Null clears only the
     * endpoint; the cluster and selectedMembers are kept.
     */
    public void setXdEndPoint(XdEndPoint pXdEndPoint)
    {
        this.xdEndPoint = pXdEndPoint;
        if (pXdEndPoint != null)
        {
            setCluster(pXdEndPoint.getServer().getCluster());
            selectedMembers.add(pXdEndPoint);
        }
    }

    /**
     * Returns the xdTargetDescriptor.
     * 
     * @return Returns the xdTargetDescriptor.
     */
    public XdTargetDescriptor getXdTargetDescriptor()
    {
        return xdTargetDescriptor;
    }

    /**
     * Sets the xdTargetDescriptor.
     * 
     * @param pXdTargetDescriptor
     *            The xdTargetDescriptor to set.
     */
    public void setXdTargetDescriptor(XdTargetDescriptor pXdTargetDescriptor)
    {
        this.xdTargetDescriptor = pXdTargetDescriptor;
    }

    /**
     * Returns the cluster.
     * 
     * @return Returns the cluster.
     */
    public Cluster getCluster()
    {
        return cluster;
    }

    /**
     * Sets pCluster to the cluster for this request
     * 
     * @param pCluster
     *            the cluster
     */
    public void setCluster(Cluster pCluster)
    {
        this.cluster = pCluster;
    }

    /**
     * Returns the server.
     * 
     * @return Returns the server.
     */
    public Server getServer()
    {
        return server;
    }

    /**
     * Sets pServer to the server for this request
     * 
     * @param pServer
     *            the server
     */
    public void setServer(Server pServer)
    {
        this.server = pServer;
    }

    /**
     * Returns the XdCluster for this request.
     * 
     * @return XdCluster
     */
    public XdCluster getXdCluster()
    {
        return xdCluster;
    }

    /**
     * Sets the xdCluster to pXdCluster
     * 
     * @param pXdCluster
     *            a cluster
     */
    public void setXdCluster(XdCluster pXdCluster)
    {
        this.xdCluster = pXdCluster;
        // Null clears the cluster field directly. There is no cluster to take it from.
        if (pXdCluster == null)
        {
            cluster = null;
        }
        else
        {
            setCluster(pXdCluster.getCluster());
        }
    }

    public XdCluster selectXdCluster() throws Exception
    {
        setXdCluster(xdClusterSelector.selectCluster(this));
        if (tc.isDebugEnabled())
            Tr.debug(tc, "selected cluster " + xdCluster);
        return xdCluster;
    }

    public XdEndPoint selectXdEndPoint() throws Exception
    {
        // An endpoint kept for affinity is reused while it is still selectable. Otherwise a member
        // is picked again.
        if ((xdEndPoint != null) && xdEndPoint.isSelectableForAffinity())
        {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "affinity selected endpoint " + xdEndPoint);
            return xdEndPoint;
        }

        // Selects a cluster only if none is set yet. It throws when none can be found.
        if ((xdCluster == null) && (selectXdCluster() == null))
            throw new Exception("no cluster was selected");

        // selectMember may return null. The null is then stored and returned.
        setXdEndPoint((XdEndPoint) xdCluster.selectMember(this));
        if (tc.isDebugEnabled())
            Tr.debug(tc, "selected target " + xdEndPoint);
        return xdEndPoint;
    }

    /**
     * Select a TargetDescriptor for this request. Uses the currently chosen cluster, or selects a cluster first if necessary. Then selects a
     * member from the cluster to use.
     * 
     * @return the selected TargetDescriptor
     * @throws Exception
     *             if no cluster can be selected
     */
    public TargetDescriptor selectTargetDescriptor() throws Exception
    {
        return selectXdEndPoint();
    }

    /**
     * returns true if we have previously selected this member for this request
     * 
     * @param member
     * @return
     */
    public boolean previouslySelected(XdClusterMember member)
    {
        return selectedMembers.contains(member);
    }

    /**
     * returns true if we have previously rejected this member for this request
     * 
     * @param member
     * @return
     */
    public boolean previouslyRejected(XdClusterMember member)
    {
        return rejectedMembers.contains(member);
    }

    /**
     * Records that the member was rejected
     * 
     * @param member
     */
    public boolean addPreviouslyRejected(XdClusterMember member)
    {
        return rejectedMembers.add(member);
    }

    /**
     * Returns the cluster node.
     * 
     * @return cluster node
     */
    public ODCNode getClusterNode()
    {
        // An explicitly set cluster node wins. Otherwise it is taken from the current cluster, or
        // null without one.
        if (clusterNode != null)
            return clusterNode;
        if (cluster == null)
            return null;
        return cluster.getODCNode();
    }

    /**
     * Sets the cluster node.
     */
    public void setClusterNode(ODCNode pClusterNode)
    {
        clusterNode = pClusterNode;
    }

    /**
     * Returns the module node.
     * 
     * @return module node
     */
    public ODCNode getModuleNode()
    {
        return moduleNode;
    }

    /**
     * Sets the module node.
     */
    public void setModuleNode(ODCNode pModuleNode)
    {
        moduleNode = pModuleNode;
    }

    /**
     * Returns the transaction class node.
     * 
     * @return transaction class node
     */
    public ODCNode getTransactionClassNode()
    {
        return transactionClassNode;
    }
  
    /**
     * Sets the transaction class node.
     */
    public void setTransactionClassNode(ODCNode pTransactionClassNode)
    {
        transactionClassNode = pTransactionClassNode;
    }

    /**
     * returns the service class node.
     * 
     * @return service class node
     */
    public ODCNode getServiceClassNode()
    {
        return serviceClassNode;
    }

    /**
     * Sets the service class node.
     */
    public void setServiceClassNode(ODCNode pServiceClassNode)
    {
        serviceClassNode = pServiceClassNode;
    }

    /**
     * returns the service goal node.
     * 
     * @return service goal node
     */
    public ODCNode getServiceGoalNode()
    {
        return serviceGoalNode;
    }

    /**
     * Sets the service goal node for this request.
     */
    public void setServiceGoalNode(ODCNode pServiceGoalNode)
    {
        serviceGoalNode = pServiceGoalNode;
    }

    /**
     * Returns the importance.
     * 
     * @return Returns the importance
     */
    public int getImportance()
    {
        return importance;
    }

    /**
     * Sets the importance.
     * 
     * @param pImportance
     *            The importance to set.
     */
    public void setImportance(int pImportance)
    {
        importance = pImportance;
    }

    /**
     * returns true if this instance context is supposed to get affinity.
     * 
     * @return
     */
    public boolean isAffinity()
    {
        return affinity;
    }

    /**
     * Sets the affinity flag.
     */
    public void setAffinity(boolean pAffinity)
    {
        this.affinity = pAffinity;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long pStartTime)
    {
        this.startTime = pStartTime;
    }

    public long getExecTime()
    {
        return execTime;
    }

    public void setExecTime(long pExecTime)
    {
        this.execTime = pExecTime;
    }

    public String getWhere()
    {
        return where;
    }

    public void setWhere(String pWhere)
    {
        this.where = pWhere;
    }

    /**
     * method required to support the Executable interface.
     */
    public void execute() throws Exception
    {
        // Resuming is the whole task of this Executable.
        resume();
    }

    /**
     * Records who suspended this request and when.
     * 
     * @param pSuspendedBy
     *            who / why we suspended, used for debugging.
     */
    public void suspend(String pSuspendedBy)
    {
        // Only records who suspended the request and when. It does not pause anything by itself.
        suspendedByWhom = pSuspendedBy;
        suspendStartTime = System.currentTimeMillis();
    }

    /**
     * resume nio
     */
    public void resume()
    {
        // Needs proxyServiceContext, which resetObject sets to null.
        proxyServiceContext.resume();
    }

    /**
     * resume nio with an error
     * 
     * @param pError
     *            the error for the generateErrorResponse filter
     */
    public void resume(Object pError)
    {
        setError(pError);
        resume();
    }

    /**
     * returns the error
     * 
     * @return
     */
    public Object getError()
    {
        return error;
    }

    /**
     * Sets the error to pError and clears the target descriptor as we need to select a new one
     * 
     * @param pError
     */
    public void setError(Object pError)
    {
        error = pError;
        // A non-null error clears the endpoint unless affinity holds, so the next selection picks
        // a new target. A null error leaves it alone.
        if (error != null)
            resetTargetDescriptor();
    }

    /**
     * Drop this request
     */
    public StatusCodes drop()
    {
        // The reason is the caller's stack trace. Subclasses must override drop(boolean, String),
        // since the base version throws.
        return drop(false, XDUtil.getStackTrace());
    }

    /**
     * Drop this request
     */
    public StatusCodes drop(boolean normal, String reason)
    {
        throw new IllegalStateException("unexpected drop call: normal=" + normal + ", reason=" + reason);
    }

    /**
     * Release this instance context to its pool.
     */
    public void release()
    {
        resetObject();
    }

    /**
     * Resets the object. This is normally called by the release method.
     */
    @Override
    public void resetObject()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "resetObject", this);

        // The trace context is written before any field is cleared.
        if (trContext != null)
        {
            trContext.write();
        }
        super.resetObject();

        setProxyServiceContext(null);

        setRouteAction(null);

        setSlaAction(null);

        setCluster(null);

        setXdClusterSelector(null);

        setXdCluster(null);

        // Null is passed here, which is also fine on the first call from the constructor when
        // selectedMembers is still null. Only a non-null endpoint touches that set.
        setXdEndPoint((XdEndPoint) null);

        setAffinity(false);

        setClusterNode(null);

        setModuleNode(null);

        setTransactionClassNode(null);

        setServiceClassNode(null);

        setServiceGoalNode(null);

        // -1 means no importance has been set for this request.
        setImportance(-1);

        setStartTime(0);

        setExecTime(0);

        // Cleared rather than replaced, so a reused context keeps its sets.
        if (selectedMembers == null)
            selectedMembers = new HashSet<XdClusterMember>();
        else
            selectedMembers.clear();

        if (rejectedMembers == null)
            rejectedMembers = new HashSet<XdClusterMember>();
        else
            rejectedMembers.clear();

        setDebugDescriptor(null);
        // setDebugDescriptor(null) leaves the buffer in place, so it is dropped here.
        debugBuffer = null;

        error = null;

        setXdTargetDescriptor(null);

        // Forces a new draw for the next request.
        admissionControlRandomValue = ADMISSION_CONTROL_NO_RANDOM_VALUE;

        setSkippedMemberDueToAdmissionControl(false);

        setReasonCode(null);

        this.where = null;

        // The TimeMarker objects stay in the list for reuse. Only the count is reset.
        timeMarkerListSize = 0;

        suspendedByWhom = null;
        suspendStartTime = 0;
    }

    /**
     * Returns the classificationLanguage.
     * 
     * @return Returns the classificationLanguage.
     */
    public abstract Language getClassificationLanguage();

    /**
     * Sets the initial debug descriptor. If this is non-null, all debug information is collected and kept in a buffer.
     * 
     * @param pDebugDescriptor
     */
    public void setDebugDescriptor(String pDebugDescriptor)
    {
        // A non-null descriptor starts a new, empty buffer. Null leaves any existing buffer
        // untouched.
        debugDescriptor = pDebugDescriptor;
        if (debugDescriptor != null)
            debugBuffer = new StringBuffer();
    }

    /**
     * Returns true if debugging is enabled
     * 
     * @param group
     *            not used
     * @return
     */
    public boolean isDebugEnabled(XdDebugGroup group)
    {
        // Both overloads ignore group and level. Debug is on exactly when a descriptor is set.
        return debugDescriptor != null;
    }

    /**
     * Returns true if debugging is enabled
     * 
     * @param group
     *            not used
     * @param level
     *            not used
     * @return
     */
    public boolean isDebugEnabled(XdDebugGroup group, int level)
    {
        return debugDescriptor != null;
    }

    /**
     * Write to the debug log. If this is being saved in a buffer, the \n is appended too.
     */
    public void debug(String pString)
    {
        if (debugBuffer != null)
        {
            debugBuffer.append(pString).append("\n");
        }
    }

    /**
     * Returns entire debug buffer, or null if none.
     * 
     * @return
     */
    public String getAllDebug()
    {
        if (debugBuffer == null)
            return null;
        return debugBuffer.toString();
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ra=").append(routeAction);
        sb.append(",sa").append(slaAction);
        sb.append(",cluster=").append(cluster);
        sb.append(",tx=").append(transactionClassNode);
        sb.append(",pc=").append(proxyServiceContext);
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#isLocal()
     */
    public boolean isLocal()
    {
        // This and every TargetDescriptor method below pass through to xdTargetDescriptor, so it
        // must be set before they are called.
        return xdTargetDescriptor.isLocal();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#getCellName()
     */
    public String getCellName()
    {
        return xdTargetDescriptor.getCellName();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#getNodeName()
     */
    public String getNodeName()
    {
        return xdTargetDescriptor.getNodeName();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#getServerName()
     */
    public String getServerName()
    {
        return xdTargetDescriptor.getServerName();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#getODCChannelChain()
     */
    public ODCNode getODCChannelChain()
    {
        return xdTargetDescriptor.getODCChannelChain();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#getVirtualConnectionFactory()
     */
    public VirtualConnectionFactory getVirtualConnectionFactory()
    {
        return xdTargetDescriptor.getVirtualConnectionFactory();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#getConnectContext()
     */
    public TCPConnectRequestContext getConnectContext()
    {
        return xdTargetDescriptor.getConnectContext();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#connectCallback(java.lang.Exception)
     */
    public void connectCallback(Exception pConnectException)
    {
        xdTargetDescriptor.connectCallback(pConnectException);
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#obtainRefCount()
     */
    public void obtainRefCount()
    {
        xdTargetDescriptor.obtainRefCount();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#releaseRefCount()
     */
    public boolean releaseRefCount()
    {
        return xdTargetDescriptor.releaseRefCount();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#setRefCountCallback(com.ibm.wsspi.dwlm.client.TargetDescriptorCallback,
     * java.lang.Object)
     */
    public void setRefCountCallback(TargetDescriptorCallback pCallback, Object pCallbackParam)
    {
        xdTargetDescriptor.setRefCountCallback(pCallback, pCallbackParam);
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#getTargetServerApplication(java.lang.String)
     */
    public TargetServerApplication getTargetServerApplication(String pName)
    {
        return xdTargetDescriptor.getTargetServerApplication(pName);
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.dwlm.client.TargetDescriptor#getDebugInfo()
     */
    public String getDebugInfo()
    {
        return xdTargetDescriptor.getDebugInfo();
    }

    public boolean skippedMemberDueToAdmissionControl()
    {
        return skippedMemberDueToAdmissionControl;
    }

    public void setSkippedMemberDueToAdmissionControl(boolean pSkippedMemberDueToAdmissionControl)
    {
        skippedMemberDueToAdmissionControl = pSkippedMemberDueToAdmissionControl;
    }

    public double getAdmissionControlRandomValue()
    {
        // Drawn once per request and then reused, so all admission checks in one request see the
        // same value.
        if (admissionControlRandomValue == ADMISSION_CONTROL_NO_RANDOM_VALUE)
        {
            admissionControlRandomValue = random.nextDouble();
        }
        return admissionControlRandomValue;
    }

    public void resetTargetDescriptor()
    {
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "resetTargetDescriptor");
        }
        // don't reset when the affinity is true
        if (xdEndPoint != null && !isAffinity())
        {
            setXdEndPoint((XdEndPoint) null);
        }
    }

    public ReasonCode getReasonCode()
    {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode pReasonCode)
    {
        reasonCode = pReasonCode;
    }

    public void initEntry(long time)
    {
        // Uses the given time, usually the request start, instead of the current clock.
        curFilterName = "init";
        addTimeMarker("init", time);
    }

    public void filterEntry(String pFilterName)
    {
        // The name is set before the marker, so the entry is counted under this filter. filterExit
        // uses whatever name is current, so it must follow the matching filterEntry.
        curFilterName = pFilterName;
        addTimeMarker("entry");
    }

    public void filterExit()
    {
        addTimeMarker("exit");
    }

    public void addTimeMarker(String pMarkerName)
    {
        addTimeMarker(pMarkerName, System.currentTimeMillis());
    }

    public void addTimeMarker(String pMarkerName, long time)
    {
        // The list only grows when all entries are in use. For example, with 5 left from an
        // earlier request, markers 1 to 5 overwrite them and the 6th is appended.
        if (timeMarkerList.size() <= timeMarkerListSize)
        {
            timeMarkerList.add(new TimeMarker());
        }
        TimeMarker tm = timeMarkerList.get(timeMarkerListSize++);
        tm.filterName = curFilterName;
        tm.markerName = pMarkerName;
        tm.time = time;
    }

    protected String getTimeMarkers()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        // Each value is the time since the previous marker, and the first is 0. For example, init
        // at 1000, then F entry at 1003 and exit at 1010, gives
        // "(init.init=0,F.entry=3,F.exit=7)".
        for (int i = 0; i < timeMarkerListSize; i++)
        {
            TimeMarker tm = timeMarkerList.get(i);
            long deltaTime = 0l;
            if (i > 0)
            {
                deltaTime = tm.time - timeMarkerList.get(i - 1).time;
                sb.append(",");
            }
            sb.append(tm.filterName).append(".").append(tm.markerName);
            sb.append("=").append(deltaTime);
        }
        sb.append(")");
        return sb.toString();
    }
}
