/*
 * Last response filter that detaches the service context wrapper stored on the proxy context under
 * the "XdServiceContext" key. It copies the wrapper's buffered debug text into the response and
 * returns the wrapper to its pool. Each newline-separated line of that text becomes its own
 * numbered $WsDebug header. The filter always reports success.
 */
package com.ibm.ws.odr.http.filter;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.http.XdHttpServiceContextImpl;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.http.HttpDefaultFilter;
import com.ibm.wsspi.proxy.filter.http.HttpFilterStatusCode;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;

public class HttpLastResponseFilter extends HttpDefaultFilter
{
    private static final TraceComponent tc = TrUtil.register(HttpLastResponseFilter.class);

    public void init() throws Exception
    {
    }

    public StatusCodes doFilter(HttpProxyServiceContext psc) throws Exception
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "doFilter - " + psc);

        // Detaching it here means the proxy context no longer points at a wrapper that release is
        // about to recycle.
        XdHttpServiceContextImpl xdServiceContext = (XdHttpServiceContextImpl)psc.removeAttribute("XdServiceContext");

        if (xdServiceContext != null)
        {
            String dump = xdServiceContext.getAllDebug();
            if (dump != null)
            {
                // For example, a dump of "a\nb" yields headers $WsDebug0=a and $WsDebug1=b; split
                // drops trailing empty strings, so a final newline adds no header.
                String[] lines = dump.split("\n");
                for (int i = 0; i < lines.length; i++)
                    psc.getResponse().setHeader("$WsDebug"+i, lines[i]);

                // the body takes the lines too where it has one whose length no Content-Length header fixes
                WsByteBuffer[] buffers = psc.getResponseBodyBuffers();
                if (buffers != null && buffers.length > 0 && psc.getResponse().getHeaderAsString("Content-Length") == null)
                {
                    // The whole dump, newlines kept, goes only into the last body buffer.
                    WsByteBuffer buffer = buffers[buffers.length - 1];
                    buffer.putString(dump);
                }
            }

            // Released whether or not any debug text was present.
            xdServiceContext.release();
        }
        else if (tc.isDebugEnabled())
        {
            Tr.debug(tc, "Nothing for this filter to do.", new Object[] { psc, xdServiceContext });
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter");

        return HttpFilterStatusCode.STATUS_FILTER_SUCCESS;
    }
}
