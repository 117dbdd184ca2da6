/* Stand-in for WebSphere's HTTP filter base (com.ibm.wsspi.proxy.filter.http.HttpDefaultFilter): made by the filter
 * manager with the no-argument constructor, initialised once, then called for each HTTP message at its filter point. */
package com.ibm.wsspi.proxy.filter.http;

import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.FilterWrapper;

public abstract class HttpDefaultFilter {
    public HttpDefaultFilter() {
    }

    // called by the filter manager; by default init()
    public void init(FilterWrapper filterWrapper) throws Exception {
        init();
    }

    public void init() throws Exception {
    }

    public abstract StatusCodes doFilter(HttpProxyServiceContext serviceContext) throws Exception;
}
