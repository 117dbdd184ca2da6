/* Stand-in for WebSphere's SIP filter base (com.ibm.wsspi.proxy.filter.sip.SipDefaultFilter): made by the filter
 * manager with the no-argument constructor, initialised once, then called for each SIP message at its filter point. */
package com.ibm.wsspi.proxy.filter.sip;

import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.FilterWrapper;

public abstract class SipDefaultFilter {
    public SipDefaultFilter() {
    }

    // called by the filter manager; by default init()
    public void init(FilterWrapper filterWrapper) throws Exception {
        init();
    }

    public void init() throws Exception {
    }

    public abstract StatusCodes doFilter(SipProxyServiceContext serviceContext) throws Exception;
}
