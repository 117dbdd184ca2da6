/*
 * Sets up the On Demand Router when the component starts, on a server that has XD enabled, is an
 * ODR and, on z/OS, is the control region; each failed check throws ComponentDisabledException.
 * initialize then gets the filter manager service, which is required. It sizes the default thread
 * pool's request buffer, sets the XD service context key and starts routing and configuration.
 * Next it registers SIP filters through the ODR manager if SIP is enabled, and finally activates
 * the MBeans. Apart from the filter manager lookup, every step after the gating checks is wrapped
 * so that a failure is only logged and startup continues.
 */
package com.ibm.ws.odr;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.exception.ComponentDisabledException;
import com.ibm.ws.exception.ConfigurationError;
import com.ibm.ws.exception.ConfigurationWarning;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.odr.mbean.OdrDebugMBean;
import com.ibm.ws.odr.mbean.OdrMBean;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.ws.odr.sip.SipOdrWorkloadRegulator;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.proxy.deployment.ProxyDeployment;
import com.ibm.ws.runtime.WSThreadPool;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.xd.util.XD;
import com.ibm.ws.xd.util.XDPlatformHelper;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.odr.OdrManager;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.proxy.filter.FilterManager;
import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.runtime.component.WsComponentImpl;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

public class OdrService extends WsComponentImpl {
  // initialize tc
  private TraceComponent tc = TrUtil.register(OdrService.class);
  /**
   * Set in initialize from OdrManagerFactory. registerSipFiltersWithODR calls through it, so it
   * must be assigned before filters are registered; it stays null if a gating check throws first.
   */
  private OdrManager mgr = null;

  /**
   * @see com.ibm.wsspi.runtime.component.WsComponent#initialize(java.lang.Object)
   */
  public void initialize(Object o)
    throws ConfigurationWarning, ConfigurationError, ComponentDisabledException {
    if( tc.isEntryEnabled()) Tr.entry(tc, "initialize");
    // check whether XD is enabled or not
    if (!XD.isEnabled()) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "initialize - XD disabled");
      // Each gating check traces its exit before throwing, so entry and exit traces stay paired.
      throw new ComponentDisabledException("XD disabled");
    }
    // check whether we're an ODR
    if (!Util.isODR()){
      if (tc.isEntryEnabled()) Tr.exit(tc, "initialize - not an ODR");
      throw new ComponentDisabledException("not an ODR");
    }
    // check whether we're on a control region
    if (XDPlatformHelper.isZOS() &&
        !XDPlatformHelper.isZOSControlRegion()) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "initialize - is ZOS and not CR");
      throw new ComponentDisabledException("is ZOS and not CR");
    }

    mgr = OdrManagerFactory.getManager();
    FilterManagerService fms = null;
    try{
      fms = (FilterManagerService)
        WsServiceRegistry.getService(this,FilterManagerService.class);
    } catch( NoClassDefFoundError ncdf){
      if (tc.isEntryEnabled()) Tr.exit(tc, "initialize - no class found: "+ncdf.getMessage());
      throw new ConfigurationError(ncdf.getMessage());
    } catch( Throwable th){
      if (tc.isEntryEnabled()) Tr.exit(tc, "initialize - throwable "+th.getMessage());
      TrUtil.error(th, this, "initialize", tc);
    }
    // Also covers the registry returning null without throwing.
    if( fms == null){
      Tr.error( tc, "CWODR_NoFMSFound" );
      throw new ComponentDisabledException();
    }

    // get the thread pool and set its request buffer size
    try{
      ChannelFrameworkService channelFrameworkService =
          (ChannelFrameworkService) WsServiceRegistry.getService(this,
              ChannelFrameworkService.class);
      // Assumes the default pool is a WSThreadPool; a failed cast or a missing service is caught
      // below like any other Exception.
      WSThreadPool wsThreadPool = (WSThreadPool) channelFrameworkService.getDefaultThreadPool();
      ThreadPool pool = wsThreadPool.getBackingThreadPool();
      String sizeStr = System.getProperty("ODR.MaxRequestBufferSize");
      // An explicit buffer size takes precedence and the ratio property is then ignored.
      if( sizeStr != null){
        // ODR.MaxRequestBufferSize was specified -- use it
        int size = Integer.parseInt(sizeStr);
        pool.setRequestBufferSize(size);
      }
      else{
        // not specified; default to ratio * max pool size (ratio defaults to 10)
        String ratioStr = System.getProperty("ODR.BufferToThreadRatio","10");
        int ratio = Integer.parseInt(ratioStr);
        pool.setRequestBufferSize(pool.getMaximumPoolSize() * ratio);
      }
    }
    catch(Exception ex){
      // A non-numeric property makes parseInt throw NumberFormatException, which lands here; the
      // buffer size keeps its previous value and initialization goes on.
      TrUtil.warning(ex, this, "failure to set thread pool request buffer size",tc);
    }

    // set the proxy key in XdServiceContextImpl
    XdServiceContextImpl.setProxyServiceContextKey
      (((FilterManager) fms).getWsMapFactory().getIndex("XdServiceContext"));

    // start the RouterMgr
    try{
      // Startup of the route manager and creation of OdrConfig are best effort; any Throwable is
      // logged as a warning.
      RouteMgr.getInstance().start();
    } catch( Throwable e){
      TrUtil.warning(e, this, "RouterMgr.start",tc);
    }

    // initialize the OdrConfig
    try{
      // Called only so that the singleton gets created now; the returned instance is discarded.
      OdrConfig.getInstance();
    } catch( Throwable e){
      TrUtil.warning(e, this, "OdrConfig.getInstance",tc);
    }

    // using mgr, register filters with ODR
    if (httpIsEnabled()) {
      // The following method is a placeholder and registers no HTTP filters.
      registerHttpFiltersWithODR(fms);
    }
    else {
      if( tc.isDebugEnabled()) Tr.debug(tc, "HTTP is not enabled");
    }
    // The workload regulator is initialized before the SIP filters are registered. Both steps run
    // only when a proxy deployment exists and reports SIP enabled.
    if (sipIsEnabled()) {
      SipOdrWorkloadRegulator.getInstance().init();
      registerSipFiltersWithODR(fms);
    }
    else {
      if( tc.isDebugEnabled()) Tr.debug(tc, "SIP is not enabled");
    }


    // make the ODR MBean visible
    try{
      OdrMBean.activate();
    } catch( Throwable e){
      TrUtil.warning(e, this, "OdrMBean.activate",tc);
    }

    // make the ODR debug MBean visible
    try{
      // Unlike the other optional steps, this catches only Exception, so an Error raised during
      // activation propagates out of initialize.
      OdrDebugMBean.activate();
    } catch( Exception e){
      TrUtil.warning(e, this, "OdrDebugMBean.activate",tc);
    }

    if( tc.isEntryEnabled()) Tr.exit(tc, "initialize");
  }

  /**
   * This is a placeholder; no HTTP filters are registered.
   */
  private void registerHttpFiltersWithODR(FilterManagerService fms) {
    if( tc.isEntryEnabled()) Tr.entry(tc, "registerHttpFiltersWithODR");
    if( tc.isEntryEnabled()) Tr.exit(tc, "registerHttpFiltersWithODR");
  }

  /**
   * Here is where we register SIP filters with the ODR.
   */
  private void registerSipFiltersWithODR(FilterManagerService fms) {
    if( tc.isEntryEnabled()) Tr.entry(tc, "registerSipFiltersWithODR");

    // Integer.MAX_VALUE is the largest value an int priority can take at REQUEST_RECEIVED.
    mgr.registerSipFilter("OdrAffinityRequestFilter",
                          "com.ibm.ws.odr.sip.filter.OdrAffinityFilter",
                          "ODR SIP Affinity Request Filter",
                          FilterPointName.REQUEST_RECEIVED, Integer.MAX_VALUE);

    // Three filters share PROXY_REQUEST with distinct values: classify 10007, load balance 10005
    // and last 0.
    mgr.registerSipFilter("OdrSipClassifyRequestFilter",
                          "com.ibm.ws.odr.sip.filter.OdrClassifyReqFilter",
                          "ODR SIP Classify Request Filter",
                          FilterPointName.PROXY_REQUEST, 10007);

    mgr.registerSipFilter("OdrSipClassifyResponseFilter",
                          "com.ibm.ws.odr.sip.filter.OdrClassifyRespFilter",
                          "ODR SIP Classify Response Filter",
                          FilterPointName.PROXY_RESPONSE_RECEIVED, 10100);


    mgr.registerSipFilter("OdrSipLoadBalanceRequestFilter",
                          "com.ibm.ws.odr.sip.filter.OdrLBReqFilter",
                          "ODR SIP Load Balance Request Filter",
                          FilterPointName.PROXY_REQUEST, 10005);

    // OdrLastFilter is registered twice under separate names, once for PROXY_REQUEST and once for
    // RESPONSE_SENT.
    mgr.registerSipFilter("OdrSipLastRequestFilter",
                          "com.ibm.ws.odr.sip.filter.OdrLastFilter",
                          "ODR SIP Last Request Filter",
                          FilterPointName.PROXY_REQUEST, 0);

    mgr.registerSipFilter("OdrLastResponseFilter",
                          "com.ibm.ws.odr.sip.filter.OdrLastFilter",
                          "ODR SIP Last Response Filter",
                          FilterPointName.RESPONSE_SENT, 0);

    if( tc.isEntryEnabled()) Tr.exit(tc, "registerSipFiltersWithODR");
  }

  private boolean httpIsEnabled() {
      // proxyDeployment is a static that may not be set yet; it is checked for null first, so the
      // result is false rather than a NullPointerException.
      if ((ProxyDeployment.proxyDeployment != null) &&
          (ProxyDeployment.proxyDeployment.isHttpEnabled())) {
        return true;
      }
      return false;
  }

  private boolean sipIsEnabled() {
      // Uses the same null guard as httpIsEnabled and returns false when no proxy deployment is
      // set.
      if ((ProxyDeployment.proxyDeployment != null) &&
          (ProxyDeployment.proxyDeployment.isSipEnabled())) {
        return true;
      }
      return false;
  }
}
