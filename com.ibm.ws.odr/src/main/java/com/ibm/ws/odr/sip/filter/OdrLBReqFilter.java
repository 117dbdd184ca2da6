/*
 * Chooses the target for a SIP request unless one is already chosen. After skipping server
 * connections, it first looks for an error stored on the XD context. A stored status is returned
 * as is, a stored exception is rethrown, and any other object is wrapped in a new exception. With
 * no error, an existing target descriptor is kept. If there is none, the XD context selects one
 * and it is stored on the proxy context. When selection finds nothing, the stored status is
 * returned, or STATUS_UNAVAILABLE if there isn't one.
 */
package com.ibm.ws.odr.sip.filter;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.sip.XdSipServiceContextImpl;
import com.ibm.ws.odr.util.OdrConstants;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.dwlm.client.TargetDescriptor;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odr.OdrManager;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.proxy.filter.sip.SipDefaultFilter;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.sip.channel.SIPMessage;

public final class OdrLBReqFilter extends SipDefaultFilter implements OdrConstants
{
    private final static TraceComponent tc = TrUtil.register(
                                                 OdrLBReqFilter.class);
    /**
     * Read once in the constructor from a public static field of SIPMessage; if that field doesn't
     * exist, getField throws NoSuchFieldException and the filter can't be built.
     */
    StatusCodes STATUS_UNAVAILABLE;
    /**
     * Set only in init, so init must run before doFilter, or the getXdServiceContext call throws
     * NullPointerException.
     */
    private OdrManager odrMgr;

    public OdrLBReqFilter() throws Exception
    {
        // looked up reflectively from SIPMessage
        STATUS_UNAVAILABLE = (StatusCodes)SIPMessage.class.getField("STATUS_UNAVAILABLE").get(null);
    }

    @Override
    public void init() throws Exception
    {
        odrMgr = OdrManagerFactory.getManager();
    }

    public StatusCodes doFilter(SipProxyServiceContext sipServiceContext) throws Exception
    {
        if (tc.isEntryEnabled()) {Tr.entry(tc, "doFilter " + sipServiceContext);}

        if (sipServiceContext.isServerConnection())
        {
            if (tc.isEntryEnabled()) {Tr.exit(tc, "doFilter - is server connection");}
            return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
        }

        final XdSipServiceContextImpl xdSipServiceContext =
            (XdSipServiceContextImpl)odrMgr.getXdServiceContext(sipServiceContext);

        xdSipServiceContext.filterEntry(OdrLBReqFilter.class.getSimpleName());
        try
        {
            // an error recorded before resuming is returned or rethrown
            Object error = xdSipServiceContext.getError();

            if (error != null)
            {
                if (tc.isDebugEnabled()){Tr.debug(tc, "resumed with error: " + error);}

                if (error instanceof StatusCodes)
                {
                    return (StatusCodes)error;
                }
                else if (error instanceof Exception)
                {
                    throw (Exception)error;
                }
                else
                {
                    throw new Exception("unknown error: " + error);
                }
            }

            TargetDescriptor targetDescriptor = sipServiceContext.getTargetDescriptor();

            // A descriptor already on the context is kept; this filter never overwrites it.
            if (targetDescriptor != null)
            {
                if (tc.isEntryEnabled()) {Tr.exit(tc, "doFilter - do nothing; already set to " + targetDescriptor);}
                return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
            }

            targetDescriptor = xdSipServiceContext.selectTargetDescriptor();

            if (targetDescriptor == null)
            {
                if (tc.isEntryEnabled()) {Tr.exit(tc, "doFilter - none available");}
                // the overload status when admission control rejected every member
                error = xdSipServiceContext.getError();
                // Only a StatusCodes error is passed on here; a null error or any other kind of
                // error falls back to STATUS_UNAVAILABLE.
                return (error instanceof StatusCodes) ? (StatusCodes)error : STATUS_UNAVAILABLE;
            }

            sipServiceContext.setTargetDescriptor(targetDescriptor);

            if (tc.isEntryEnabled()) {Tr.exit(tc, "doFilter - " + targetDescriptor);}
        }
        finally
        {
            xdSipServiceContext.filterExit();
        }
        // Success is returned only after the finally block has run filterExit.
        return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
    }
}
