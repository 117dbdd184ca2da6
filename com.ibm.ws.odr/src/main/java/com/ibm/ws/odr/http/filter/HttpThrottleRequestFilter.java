/*
 * Request filter that makes sure a pooled service context wrapper is attached to the request. It
 * then asks its queue manager for the queue under a fixed name, does not use the result, and
 * always passes the request on with success.
 */
package com.ibm.ws.odr.http.filter;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.http.XdHttpServiceContextImpl;
import com.ibm.ws.odr.throttle.ConfigMgr;
import com.ibm.ws.odr.throttle.QueueMgr;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.http.HttpDefaultFilter;
import com.ibm.wsspi.proxy.filter.http.HttpFilterStatusCode;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;

public final class HttpThrottleRequestFilter extends HttpDefaultFilter
{
    private static final TraceComponent tc = TrUtil.register(HttpThrottleRequestFilter.class);

    private final ConfigMgr configMgr = new ConfigMgr();
    /**
     * Each filter instance owns its own pair of config manager and queue manager.
     */
    private final QueueMgr queueMgr = new QueueMgr(configMgr);

    public void init() throws Exception
    {
    }

    public StatusCodes doFilter(HttpProxyServiceContext psc) throws Exception
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "doFilter - "+psc);
        XdHttpServiceContextImpl.obtain(psc);

        String queueName = "foo";

        queueMgr.getQueue(queueName);

        return HttpFilterStatusCode.STATUS_FILTER_SUCCESS;
    }
}
