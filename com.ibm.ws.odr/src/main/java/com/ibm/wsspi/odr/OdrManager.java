/*
 * Declares the ODR's services: per-request contexts looked up from a proxy context or a
 * workload-management object, admission control chosen by percentage or by proxy and cluster
 * resource, and memory-overload listeners with a call that notifies them. It also covers debug
 * groups, filter registration per protocol, per-protocol overload codes, server statistics, rule
 * managers, and speed meters and limits. OdrManagerFactory hands out the single implementation,
 * created on first use.
 */
package com.ibm.wsspi.odr;

import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odr.rule.RuleMgr;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.ProxyServiceContext;

/**
 * The ODR's services to its filters, its routing code and the host's workload management.
 */
public interface OdrManager {

    XdServiceContext getXdServiceContext(ProxyServiceContext proxyCtx);

    XdServiceContext getXdServiceContext(Object wlmCtxObj);

    boolean isAdmissionControlRetryModeEnabled();

    AdmissionControl getAdmissionControl(int percentage);

    AdmissionControl getAdmissionControl(ODCNode proxy, ODCNode clusterResource);

    void addMemoryOverloadListener(XdMemoryOverloadListener listener);

    void removeMemoryOverloadListener(XdMemoryOverloadListener listener);

    void triggerMemoryOverloadNotification(XdServiceContext xdCtx);

    XdDebugGroup getDebugGroup(String name);

    String mapLogicalToPhysicalServerName(String server) throws Exception;

    void registerHttpFilter(String filterName, String filterClassName, String filterDescription,
                            FilterPointName filterPointName, int globalFilterOrder);

    void registerSipFilter(String filterName, String filterClassName, String filterDescription,
                           FilterPointName filterPointName, int globalFilterOrder);

    Language getClusterDefinitionLanguage();

    StatusCodes getSipOverloadErrorCode();

    /**
     * Kept apart from getSipOverloadErrorCode, so the two SIP variants may answer overload
     * differently; the configuration tests read 480 and 486 for them.
     */
    StatusCodes getSipuOverloadErrorCode();

    StatusCodes getHttpOverloadErrorCode();

    XdServerStats getHttpServerStats(String cellName, String nodeName, String serverName) throws Exception;

    XdServerStats getSipServerStats(String cellName, String nodeName, String serverName) throws Exception;

    RuleMgr getSipInstance() throws Exception;

    RuleMgr getHttpInstance() throws Exception;

    SpeedOmeter createSpeedOmeter(String nodePath, long windowDuration, long speedDuration);

    SpeedLimit createSpeedLimit(String nodePath);
}
