/* Stand-in for WebSphere's HTTP request classification filter (com.ibm.ws.classify.filter.HttpRequestClassificationFilter):
 * only its attribute slot factory is named - that of the proxy filter manager the host registered
 * (FilterManagerService in the service registry), so its slots are those of the proxy service contexts. */
package com.ibm.ws.classify.filter;

import com.ibm.wsspi.proxy.filter.FilterManager;
import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;
import com.ibm.wsspi.util.WsMapFactory;

public class HttpRequestClassificationFilter {

    public static WsMapFactory getMyWsMapFactory() {
        FilterManager fm = (FilterManager) WsServiceRegistry.getService(HttpRequestClassificationFilter.class,
                                                                        FilterManagerService.class);
        if (fm == null) throw new IllegalStateException("no proxy filter manager service registered");
        return fm.getWsMapFactory();
    }
}
