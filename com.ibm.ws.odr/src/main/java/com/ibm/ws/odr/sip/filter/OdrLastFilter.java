/*
 * Ends the SIP filter chain for a message: it records the departure on the XD context, sends the
 * trace and then releases the context. filterExit runs in the finally block before release. If
 * departure or the trace send throws, the exception leaves doFilter and release is not reached.
 */
package com.ibm.ws.odr.sip.filter;

import com.ibm.ws.odr.sip.Trace;
import com.ibm.ws.odr.sip.XdSipServiceContextImpl;
import com.ibm.ws.odr.util.OdrConstants;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odr.OdrManager;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.proxy.filter.sip.SipDefaultFilter;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;

public final class OdrLastFilter extends SipDefaultFilter implements OdrConstants
{
    /**
     * Set only in init; doFilter uses it without a null check.
     */
    protected OdrManager odrMgr;
    
    public void init() throws Exception
    {
        odrMgr = OdrManagerFactory.getManager();
    }
    
    /**
    * Records the departure of the message, sends the trace and
    * releases the service context.
    */  
    public StatusCodes doFilter(SipProxyServiceContext sipServiceContext) throws Exception
    {
        // This filter has no server-connection check, so every message that reaches it gets a
        // departure, a trace and a release.
        final XdSipServiceContextImpl xdSipServiceContext =
            (XdSipServiceContextImpl)odrMgr.getXdServiceContext(sipServiceContext);
            
        xdSipServiceContext.filterEntry(OdrLastFilter.class.getSimpleName());
        try
        {
            xdSipServiceContext.departure();
            Trace.send(xdSipServiceContext);
        }
        finally
        {
            xdSipServiceContext.filterExit();
        }
        // Release comes after filterExit, so the context is not touched again once it has been
        // released.
        if (xdSipServiceContext != null) {xdSipServiceContext.release();}
        return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
    }
}
