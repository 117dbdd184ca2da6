package com.ibm.ws.odr.http.filter;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.http.XdHttpServiceContextImpl;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.FilterWrapper;
import com.ibm.wsspi.proxy.filter.http.HttpDefaultFilter;
import com.ibm.wsspi.proxy.filter.http.HttpFilterStatusCode;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;

public final class HttpFirstRequestFilter extends HttpDefaultFilter
{
    private static final TraceComponent tc = TrUtil.register(HttpFirstRequestFilter.class);

    public void init(FilterWrapper fdata) throws Exception
    {
    }

    public StatusCodes doFilter(HttpProxyServiceContext psc) throws Exception
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "doFilter - " + psc);
        // The context is obtained before the debug check, so every request goes through obtain
        // whether or not debugging applies.
        XdServiceContextImpl xdSc = XdHttpServiceContextImpl.obtain(psc);

        // Checks for a $WsDebug header, and if present while debug trace is on for this filter, enables debugging
        // for this request. The buffered debug info lines are returned in response headers by the last-in-chain
        // response filter.
        String debugDescriptor = psc.getRequest().getHeaderAsString("$WsDebug");
        // Debugging needs both the header and debug trace on for this filter. Either one alone
        // leaves the request untouched.
        if (debugDescriptor == null || !tc.isDebugEnabled())
        {
            if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - no debug");
            return HttpFilterStatusCode.STATUS_FILTER_SUCCESS;
        }

        // The header value is stored as sent.
        xdSc.setDebugDescriptor(debugDescriptor);
        xdSc.debug("debugging enabled by HttpFirstRequestFilter");

        return HttpFilterStatusCode.STATUS_FILTER_SUCCESS;
    }
}
