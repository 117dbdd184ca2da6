/*
 * Provides the on-demand router's shared services. It picks and caches admission controllers,
 * either per importance percentage or per proxy node path, and builds XD service contexts from
 * proxy or DWLM client contexts. It also fans out memory-overload notices to registered listeners,
 * registers HTTP and SIP filters with the proxy filter manager, and hands out rule managers, speed
 * meters and server statistics. The constructor subscribes to target-tree events for server heap
 * and max-rate properties, and handleEvent reloads the matching admission controller. The filter
 * manager, the target selector and that subscription are set up only when the process is an ODR,
 * so filter registration and getHttpServerStats depend on that branch.
 */
package com.ibm.ws.odr;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.ac.AC1;
import com.ibm.ws.odr.ac.AC2;
import com.ibm.ws.odr.ac.AC3;
import com.ibm.ws.odr.ac.AC3b;
import com.ibm.ws.odr.ac.AC4;
import com.ibm.ws.odr.ac.AC4b;
import com.ibm.ws.odr.ac.AC5;
import com.ibm.ws.odr.debug.XdDebugGroupImpl;
import com.ibm.ws.odr.http.XdHttpServiceContextImpl;
import com.ibm.ws.odr.route.Languages;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.ws.odr.rule.RuleMgrImpl;
import com.ibm.ws.odr.sip.XdSipServiceContextImpl;
import com.ibm.ws.odr.throttle.SpeedLimitImpl;
import com.ibm.ws.odr.throttle.SpeedOmeterImpl;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.odr.util.Util;
import com.ibm.ws.proxy.deployment.ProxyDeployment;
import com.ibm.ws.xd.dwlm.client.XDDWLMClientServiceContextImpl;
import com.ibm.ws.xd.dwlm.client.XDTargetSelectorImpl;
import com.ibm.ws.xd.dwlm.client.XDTargetServerImpl;
import com.ibm.wsspi.dwlm.client.DWLMClientFactory;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.http.channel.HttpConstants;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.OdrManager;
import com.ibm.wsspi.odr.SpeedLimit;
import com.ibm.wsspi.odr.SpeedOmeter;
import com.ibm.wsspi.odr.XdDebugGroup;
import com.ibm.wsspi.odr.XdMemoryOverloadListener;
import com.ibm.wsspi.odr.XdServerStats;
import com.ibm.wsspi.odr.XdServiceContext;
import com.ibm.wsspi.odr.rule.RuleMgr;
import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.ProtocolName;
import com.ibm.wsspi.proxy.filter.ProxyServiceContext;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * OdrManager Implementation
 */
public class OdrManagerImpl implements OdrManager, ODCListener {

    // ------------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------------

    private TraceComponent tc = TrUtil.register(OdrManagerImpl.class);

    /**
     * Serves both as the starting listener array and as the type argument to toArray, so an empty
     * set yields a zero-length array.
     */
    private static final XdMemoryOverloadListener[] NO_MEMORY_OVERLOAD_LISTENERS = new XdMemoryOverloadListener[0];

    /**
     * Read once per class load, with defaults 150 and 125, and passed unchanged to every AC1 built
     * by percentage.
     */
    private static final int AC_Q = Util.getConfigValue("AdmissionControlQ", 150);
    private static final int AC_R = Util.getConfigValue("AdmissionControlR", 125);

    /**
     * Read once per instance, defaulting to true, and only reported by
     * isAdmissionControlRetryModeEnabled.
     */
    private final boolean admissionControlRetryModeEnabled = Util.getConfigValue("AdmissionControlRetry", true);

    /**
     * The set rejects duplicate listeners. The array is a snapshot rebuilt from it on every add or
     * remove, so notification can loop over a stable array without holding the lock.
     */
    private final Set memoryOverloadListenersSet = new HashSet();
    private XdMemoryOverloadListener[] memoryOverloadListeners = NO_MEMORY_OVERLOAD_LISTENERS;

    /**
     * Holds two kinds of keys: Integer percentages from getAdmissionControl(int) and proxy node
     * paths from getAdmissionControl(ODCNode, ODCNode). Both getters are synchronized on this
     * instance, which guards it.
     */
    private final HashMap admissionControlMap = new HashMap();

    /**
     * One generator shared by every caller of getAdmissionControlRandom.
     */
    private final Random random = new Random();

    /**
     * Maps a name to its debug group, filled lazily by getDebugGroup.
     */
    private final Map debugGroups = new HashMap();

    /**
     * Fetched on the first call to mapLogicalToPhysicalServerName and reused afterwards.
     */
    private RouteMgr routeMgr = null;
    private final FilterManagerService filterMgr;
    /**
     * Stays null until the first SIP filter registration creates the filter context. The name is
     * stored only after that creation returns.
     */
    private String sipFilterContextName = null;

    private final XDODCHelper odc;
    private final ODCEventType[] interestEvents;
    private final XDTargetSelectorImpl selector;

    private final StatusCodes DEFAULT_ERROR_CODE = HttpConstants.STATUS_UNAVAILABLE;

    /**
     * Static, so one rule manager per protocol is shared by all instances. Each is created on
     * first request.
     */
    private static RuleMgr sipInstance = null;
    private static RuleMgr httpInstance = null;

    // ------------------------------------------------------------------------
    // ctor
    // ------------------------------------------------------------------------

    public OdrManagerImpl() throws Exception {
        odc = XDODCHelper.getXdInstance();
        // These three property events are what interestEventTypes reports, so handleEvent only
        // receives heap and max-rate changes.
        interestEvents = new ODCEventType[] {
            odc.serverHeapMax,
            odc.serverHeapHigh,
            odc.serverMaxRate,
        };

        // Outside an ODR the filter manager and selector stay null and no target-tree listener is
        // added.
        if ( com.ibm.ws.odc.util.Util.isODR() ) {
            filterMgr = (FilterManagerService) WsServiceRegistry.getService(this, FilterManagerService.class);
            selector = (XDTargetSelectorImpl) DWLMClientFactory.getDWLMClient().getTargetSelector();
            // Registers this object for the events listed above, so handleEvent can run as soon as
            // construction returns.
            TargetTree.getTree().addListener(this);
        } else {
            filterMgr = null;
            selector = null;
        }
    }

    // ------------------------------------------------------------------------
    // XdServiceContext management
    // ------------------------------------------------------------------------

    public XdServiceContext getXdServiceContext(ProxyServiceContext proxyCtx) {
        // A context already stored on the proxy context under the shared key is returned as is.
        // Otherwise a new one is obtained for the matching protocol.
        XdServiceContext xdCtx = (XdServiceContext)proxyCtx.getAttribute(XdServiceContextImpl.proxyServiceContextKey);
        if ( xdCtx == null ) {
            if ( proxyCtx instanceof HttpProxyServiceContext ) {
                xdCtx = XdHttpServiceContextImpl.obtain((HttpProxyServiceContext)proxyCtx);
            } else if ( proxyCtx instanceof SipProxyServiceContext ) {
                xdCtx = XdSipServiceContextImpl.obtain((SipProxyServiceContext)proxyCtx);
            } else {
                // Only HTTP and SIP proxy contexts are accepted.
                throw new IllegalArgumentException("unsupported ProxyServiceContext: " + proxyCtx);
            }
        }
        return xdCtx;
    }

    // ------------------------------------------------------------------------
    // configuration management
    // ------------------------------------------------------------------------

    public boolean isAdmissionControlRetryModeEnabled() {
        return admissionControlRetryModeEnabled;
    }

    // ------------------------------------------------------------------------
    // AdmissionControl management
    // ------------------------------------------------------------------------

    public synchronized AdmissionControl getAdmissionControl(int percentage) {
        // Controllers are cached by the boxed percentage, so two calls with 80 return the same AC1
        // instance.
        Integer key = new Integer(percentage);
        AdmissionControl ac = (AdmissionControl)admissionControlMap.get(key);
        if ( ac == null ) {
            ac = new AC1(percentage, AC_Q, AC_R);
            admissionControlMap.put(key, ac);
        }

        if ( tc.isDebugEnabled() ) {
            Tr.debug(tc, "getAdmissionControl - percentage=" + percentage + ", ac=" + ac);
        }

        return ac;
    }

    /**
     * Selects the controller by the configured type string. A null type admits everything, "1"
     * shares an AC1 per importance percentage, and the other known types cache one controller per
     * proxy path. Any exception, including the unknown-type IllegalArgumentException, reaches the
     * caller wrapped in a RuntimeException. Example: type "1" with no max-importance property
     * gives getIntProp's default of 100, so the AC1 cached under 100 is returned.
     */
    public synchronized AdmissionControl getAdmissionControl(ODCNode proxy, ODCNode clusterResource) {
        try {
            String admissionControlType = OdrConfig.getInstance().getAdmissionControlType();
            AdmissionControl ac;
            if ( admissionControlType == null ) {
                ac = AC1.ADMIT_ALL;
            } else if ( admissionControlType.equals("1") ) {
                // The nested call is also synchronized on this object; the lock is reentrant, so
                // this does not block.
                ac = getAdmissionControl(getIntProp(proxy, odc.serverMaxImportanceLevel, 100));
            } else {
                // Once a controller is cached for a path, it is returned whatever clusterResource
                // is passed now. The configured type is not rechecked either, so a later type
                // change does not replace it.
                ac = (AdmissionControl)admissionControlMap.get(proxy.getPath());
                if ( ac == null ) {
                    if ( admissionControlType.equals("2") ) {
                        ac = new AC2(OdrUtil.getPath(proxy));
                    } else if ( admissionControlType.equals("3") ) {
                        ac = new AC3(proxy, clusterResource);
                    } else if ( admissionControlType.equals("3b") ) {
                        ac = new AC3b(proxy, clusterResource);
                    } else if ( admissionControlType.equals("4") ) {
                        ac = new AC4(proxy, clusterResource);
                    } else if ( admissionControlType.equals("4b") ) {
                        ac = new AC4b(proxy, clusterResource);
                    } else if ( admissionControlType.equals("5") ) {
                        ac = new AC5(proxy, clusterResource);
                    } else {
                        throw new IllegalArgumentException("unknown admissionControlType: " + admissionControlType);
                    }

                    // Only a successfully constructed controller is cached; a failed construction
                    // is retried on the next call.
                    admissionControlMap.put(proxy.getPath(), ac);
                }
            }

            if ( tc.isDebugEnabled() ) {
                Tr.debug(tc, "getAdmissionControl - type=" + admissionControlType + ", server=" + proxy + ", ac=" + ac);
            }

            return ac;
        } catch ( Exception e ) {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------------------------------------------------
    // XdMemoryOverloadListener
    // ------------------------------------------------------------------------

    public synchronized void addMemoryOverloadListener(XdMemoryOverloadListener listener) {
        // Adding an existing listener leaves the set unchanged but still rebuilds the snapshot.
        memoryOverloadListenersSet.add(listener);
        memoryOverloadListeners = (XdMemoryOverloadListener[])
            memoryOverloadListenersSet.toArray(NO_MEMORY_OVERLOAD_LISTENERS);
    }

    public synchronized void removeMemoryOverloadListener(XdMemoryOverloadListener listener) {
        memoryOverloadListenersSet.remove(listener);
        memoryOverloadListeners = (XdMemoryOverloadListener[])
            memoryOverloadListenersSet.toArray(NO_MEMORY_OVERLOAD_LISTENERS);
    }

    /**
     * Not synchronized. It copies the current snapshot reference into a local so that concurrent
     * add or remove calls swap the field instead of changing the array being looped over.
     */
    public void triggerMemoryOverloadNotification(XdServiceContext xdCtx) {
        if ( tc.isDebugEnabled() ) {
            Tr.debug(tc, "rejection due to memory overload: ctx=" + xdCtx);
        }

        XdMemoryOverloadListener[] listeners = memoryOverloadListeners;
        for (int i = 0; i < listeners.length; i++) {
            try {
                // Each listener is called inside its own try. A Throwable is logged as a warning
                // and the remaining listeners are still notified.
                listeners[i].memoryOverloadNotification(xdCtx);
            } catch (Throwable t) {
                TrUtil.warning(t, this, "triggerMemoryOverloadNotification", tc);
            }
        }
    }

    // ------------------------------------------------------------------------
    // XD 'debug' support
    // ------------------------------------------------------------------------

    public synchronized XdDebugGroup getDebugGroup(String name) {
        // Creates one group per distinct name on first request and returns that same instance
        // afterwards.
        XdDebugGroup dg = (XdDebugGroup)debugGroups.get(name);
        if ( dg == null ) {
            dg = new XdDebugGroupImpl(name);
            debugGroups.put(name, dg);
        }
        return dg;
    }

    // ------------------------------------------------------------------------
    // XdServiceContext from a DWLM client service context
    // ------------------------------------------------------------------------

    public XdServiceContext getXdServiceContext(Object wlmCtxObj) {
        if ( tc.isEntryEnabled() ) {
            Tr.entry(tc, "getXdServiceContext - " + wlmCtxObj);
        }

        // The argument must be this DWLM implementation. The cast sits outside the try, so a
        // mismatch surfaces as a plain ClassCastException.
        XDDWLMClientServiceContextImpl wlmCtx =
                (XDDWLMClientServiceContextImpl) wlmCtxObj;

        try {
            XDODCHelper xd = XDODCHelper.getXdInstance ();
            // Reuses or creates the context through the proxy-context overload, then casts it to
            // the implementation to reach its setters.
            XdServiceContextImpl xdCtx = (XdServiceContextImpl)getXdServiceContext( wlmCtx.getHttpProxyServiceContext ());

            // The cluster node is always copied. The classification nodes below are copied only as
            // far as the chain exists.
            xdCtx.setClusterNode( wlmCtx.getClusterNode());

            ODCNode txcls = wlmCtx.getTransactionClassNode();
            if ( tc.isDebugEnabled() ) {
                Tr.debug(tc, "txcls=" + txcls);
            }

            // Walks transaction class, then service class, then service goal. Each node found is
            // set on the context before moving down, and importance is set only when all three
            // exist.
            if ( txcls != null ) {
                xdCtx.setTransactionClassNode( txcls);
                ODCNode svccls = txcls.getNode( xd.svccls);
                if ( tc.isDebugEnabled() ) {
                    Tr.debug(tc, "svccls=" + svccls);
                }

                if ( svccls != null ) {
                    xdCtx.setServiceClassNode( svccls);
                    ODCNode svcgoal = svccls.getNode( xd.svcgoal );
                    if ( tc.isDebugEnabled() ) {
                        Tr.debug(tc, "svcgoal=" + svcgoal);
                    }

                    if ( svcgoal != null ) {
                        xdCtx.setServiceGoalNode( svcgoal);
                        // Read with getIntProperty, unlike getIntProp below, so there is no
                        // default when the property is absent.
                        int importance = svcgoal.getIntProperty ( xd.svcgoalImportance );
                        if ( tc.isDebugEnabled() ) {
                            Tr.debug(tc, "importance=" + importance);
                        }

                        xdCtx.setImportance(importance);
                    }
                }
            }

            return xdCtx;
        } catch ( Exception e ) {
            throw new RuntimeException(e);
        }
   }

    // ------------------------------------------------------------------------
    // logical to physical server name mapping
    // ------------------------------------------------------------------------

    public String mapLogicalToPhysicalServerName(String server) throws Exception {
        // Lazy lookup of the route manager singleton, cached for later mappings.
        if ( routeMgr == null ) {
            routeMgr = RouteMgr.getInstance();
        }
        return routeMgr.getServerNameByLogicalName(server);
    }

    // ------------------------------------------------------------------------
    // FilterRegistration helpers
    // ------------------------------------------------------------------------

    public synchronized void registerHttpFilter(
        String filterName,
        String filterClassName,
        String filterDescription,
        FilterPointName filterPointName,
        int globalFilterOrder)
    {
        if ( tc.isEntryEnabled() ) {
            Tr.entry(tc, "registerHttpFilter", new Object[] { filterName, filterClassName, filterPointName, new Integer(globalFilterOrder) });
        }

        // When HTTP is disabled the call returns early and no filter is created.
        if ( ! ProxyDeployment.proxyDeployment.isHttpEnabled() ) {
            if ( tc.isEntryEnabled() ) {
                Tr.exit(tc, "registerHttpFilter - HTTP disabled");
            }
            return;
        }

        // Every HTTP filter goes into the same fixed "HttpWorkLoadManagement" context, each with
        // its own fresh empty property map.
        filterMgr.createFilter("HttpWorkLoadManagement",
                filterName,
                filterClassName,
                filterDescription,
                filterDescription,
                null,
                null,
                ProtocolName.HTTP,
                filterPointName,
                globalFilterOrder,
                new HashMap());

        if ( tc.isEntryEnabled() ) {
            Tr.exit(tc, "registerHttpFilter");
        }
    }

    public synchronized void registerSipFilter(
            String filterName,
            String filterClassName,
            String filterDescription,
            FilterPointName filterPointName,
            int globalFilterOrder
        )
    {
        if ( tc.isEntryEnabled() ) {
            Tr.entry(tc, "registerSipFilter", new Object[] { filterName, filterClassName, filterPointName, new Integer(globalFilterOrder) });
        }

        if ( ! ProxyDeployment.proxyDeployment.isSipEnabled() ) {
            if ( tc.isEntryEnabled() ) {
                Tr.exit(tc, "registerSipFilter - SIP disabled");
            }
            return;
        }

        // The first SIP registration creates the "SIP ODR" context. Later registrations reuse the
        // stored name and skip creation. If creation throws, the name stays null and the next call
        // tries again.
        if ( sipFilterContextName == null ) {
            String cName = "SIP ODR";
            filterMgr.createFilterContext(
                    cName,
                    null,
                    cName,
                    cName,
                    null,
                    null,
                    new HashMap(),
                    new LinkedList(),
                    new LinkedList()
                );

            sipFilterContextName = cName;
        }

        // Added to the context created above, tagged as a SIP filter at the given point and order.
        filterMgr.createFilter(
                sipFilterContextName,
                filterName,
                filterClassName,
                filterDescription,
                filterDescription,
                null,
                null,
                ProtocolName.SIP,
                filterPointName,
                globalFilterOrder,
                new HashMap()
            );

    }

    // ------------------------------------------------------------------------
    // ClusterDefinition language registration
    // ------------------------------------------------------------------------

    public Language getClusterDefinitionLanguage() {
        // The same language constant is returned on every call.
        return Languages.XD_CLUSTER_DEFINITION;
    }

    // ------------------------------------------------------------------------
    // overload error codes and server statistics
    // ------------------------------------------------------------------------

    public Random getAdmissionControlRandom() {
        return random;
    }

    /**
     * OdrConfig failures are rethrown unchecked, as in the two getters below.
     */
    public StatusCodes getSipOverloadErrorCode() {
        try {
            return OdrConfig.getInstance().getSipOverloadErrorCode();
        } catch ( Exception e ) {
            throw new RuntimeException(e);
        }
    }

    public StatusCodes getSipuOverloadErrorCode() {
        try {
            return OdrConfig.getInstance().getSipuOverloadErrorCode();
        } catch ( Exception e ) {
            throw new RuntimeException(e);
        }
    }

    public StatusCodes getHttpOverloadErrorCode() {
        try {
            return OdrConfig.getInstance().getHttpOverloadErrorCode();
        } catch ( Exception e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the target tree from the root through the cell, node and server children. It returns
     * null at the first level that is not found and logs which level was missing.
     */
    public XdServerStats getHttpServerStats(String cellName, String nodeName, String serverName) throws Exception {
        if ( tc.isEntryEnabled() ) {
            Tr.entry(tc, "getHttpServerStats - for " + getServerPath(cellName, nodeName, serverName));
        }
        ODCNode cell = TargetTree.getTree().getRoot().getChild( odc.cell, cellName);
        if ( cell == null ) {
            if ( tc.isEntryEnabled() ) {
                Tr.exit(tc, "cell " + cellName + " not found");
            }
            return null;
        }
        ODCNode node = cell.getChild( odc.node, nodeName);
        if ( node == null ) {
            if ( tc.isEntryEnabled() ) {
                Tr.exit(tc, "node " + nodeName + " not found");
            }
            return null;
        }
        ODCNode server = node.getChild( odc.server, serverName);
        if ( server == null ) {
            if ( tc.isEntryEnabled() ) {
                Tr.exit(tc, "server " + serverName + " not found");
            }
            return null;
        }
        // Resolved through the DWLM selector, which is set only in an ODR process.
        final XDTargetServerImpl s = selector.getServer( server);
        // The returned stats delegate to the selector's server object on each call, so the
        // admission ratio reflects its state when read, not when this method ran.
        return new XdServerStats() { public long[] getAdmissionRatio() { return s.getAdmissionRatio(); } };
    }

    public XdServerStats getSipServerStats(String cellName, String nodeName, String serverName) throws Exception {
        // SIP stats come from the route manager, keyed by the slash-joined path. For example, cell
        // "c1", node "n1" and server "s1" give "c1/n1/s1".
        return RouteMgr.getInstance().getServer(getServerPath(cellName, nodeName, serverName));
    }

    /**
     * Joins the three names with "/". A null name appears as the text "null", because
     * StringBuffer.append writes null that way.
     */
    private String getServerPath(String cellName, String nodeName, String serverName) {
        StringBuffer path = new StringBuffer();
        path.append(cellName).append("/").append(nodeName).append("/").append(serverName);
        return path.toString();
    }

    /**
     * The storage availability update is accepted and ignored.
     */
    public void storageServiceAvailabilityUpdate(boolean systemAvail) {
    }

    //-------------------------------------------------------------------
    // Listen for server heap and max rate property changes
    //-------------------------------------------------------------------
    public ODCEventType[] interestEventTypes() {
        return this.interestEvents;
    }

    public void handleEvent(ODCEvent event) throws Exception {
        // Only property-set events are expected here, matching the three types in interestEvents.
        ODCEventSetProperty eventProp = (ODCEventSetProperty) event;
        // Goes through the cached lookup with no cluster resource. If nothing is cached yet for
        // this node and the type is a per-proxy one, a new controller is built with a null cluster
        // resource and cached.
        AdmissionControl ac = getAdmissionControl(eventProp.getNode(), null);
        // Only AC4, AC4b and AC5 reload from ODC. Other controllers ignore the change.
        if (ac instanceof AC4) {
            ((AC4)ac).loadFromODC();
        } else if (ac instanceof AC4b) {
            ((AC4b)ac).loadFromODC();
        } else if (ac instanceof AC5) {
            ((AC5)ac).loadFromODC();
        }
    }

    /**
     * Returns the default when the property is absent. A present value is expected to be an
     * Integer.
     */
    private static int getIntProp(ODCNode node, ODCPropertyDescriptor pd, int defaultValue) throws ODCException {
        Object obj = node.getProperty(pd);
        if (null == obj) return defaultValue;
        return ((Integer)obj).intValue();
    }

    //**********************************************************
    // RuleMgr instances
    //**********************************************************
    public synchronized RuleMgr getSipInstance() throws Exception{
        // Created on first request under the instance lock and reused afterwards.
        sipInstance = (sipInstance == null) ?  new RuleMgrImpl(ProtocolSuite.SIP) : sipInstance;
        return sipInstance;
    }

    public synchronized RuleMgr getHttpInstance() throws Exception{
        httpInstance = (httpInstance == null) ?  new RuleMgrImpl(ProtocolSuite.HTTP) : httpInstance;
        return httpInstance;
    }

    /**
     * Each call returns a new meter for the given node path, window duration and speed duration.
     */
    public SpeedOmeter createSpeedOmeter(String nodePath, long windowDuration, long speedDuration) {
        return new SpeedOmeterImpl(nodePath, windowDuration, speedDuration);
    }

    /**
     * Each call returns a new limit. The node path argument is not passed to it.
     */
    public SpeedLimit createSpeedLimit(String nodePath) {
        return new SpeedLimitImpl();
    }
}
