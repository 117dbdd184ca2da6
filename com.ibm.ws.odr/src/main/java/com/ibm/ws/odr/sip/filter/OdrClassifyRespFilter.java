/*
 * Links a SIP response to a known endpoint and classifies it. Server connections are skipped.
 * Otherwise the filter reads the second Via header; if there is only one Via, it uses the first
 * and appends a copy of it. It drops the message when there is no Via at all or the header can't
 * be parsed. The sent-by host and port, with the received parameter replacing the host, become an
 * endpoint path through the inherited route manager. If that path names a known endpoint, the
 * endpoint is set on the XD context with affinity on and SLA classification runs; otherwise the
 * response passes unclassified.
 */
package com.ibm.ws.odr.sip.filter;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.route.XdEndPoint;
import com.ibm.ws.odr.sip.XdSipServiceContextImpl;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.xd.util.XDUtil;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.sip.channel.SIPMessage;
import com.ibm.wsspi.sip.channel.protocol.ViaHeader;

public final class OdrClassifyRespFilter extends OdrClassifyFilter
{
    private final static TraceComponent tc = TrUtil.register(
                                                 OdrClassifyRespFilter.class);
    public OdrClassifyRespFilter() throws Exception
    {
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
        
        xdSipServiceContext.filterEntry(OdrClassifyRespFilter.class.getSimpleName());
        try
        {
            // Header indexes are zero-based, so index 1 asks for the second Via header.
            String rawViaHeader = sipServiceContext.getMessage().retrieveHeaderInUTF8Format(
                                            SIPMessage.HDR_VIA, 1);

            if (rawViaHeader == null)
            {
                // no second Via header: fall back to the first one and append it to the message
                if (tc.isDebugEnabled())
                {
                    Tr.debug(tc, "SIP response received without a 2nd Via header; responseCode=" + sipServiceContext.getMessage().getResultCode() + ", callid=" + xdSipServiceContext.getCallId());
                }
                
                rawViaHeader = sipServiceContext.getMessage().retrieveHeaderInUTF8Format(
                                            SIPMessage.HDR_VIA, 0);
                                            
                if (rawViaHeader == null)
                {
                    String errorMsg = ( "SIP response received without a Via header; responseCode="
                                       + sipServiceContext.getMessage().getResultCode()
                                       + ", callid=" + xdSipServiceContext.getCallId() );
                    TrUtil.error(new Exception(errorMsg), this, "NoViaHeader", tc);
                    // With no Via at all the response can't be mapped to an endpoint, so it is
                    // logged as an error and dropped; the status returned is whatever drop
                    // produces.
                    return xdSipServiceContext.drop(false, "response received without a Via header");
                }
                else
                {
                    // The first Via is added again as another Via header of the message, and its
                    // raw text is the one parsed below.
                    sipServiceContext.getMessage().appendHeader(SIPMessage.HDR_VIA, rawViaHeader);
                }
            }
            
            if (tc.isDebugEnabled()){Tr.debug(tc, "raw via header: " +  rawViaHeader);}
            
            ViaHeader viaHeader = null;
            
            try
            {
                viaHeader = ViaHeader.parseViaHeader(rawViaHeader);
            }
            catch (Exception exception)
            {
                TrUtil.error(exception, this, "SecondViaHeaderParseError", tc);
                // A Via header that fails to parse also drops the response, with the stack trace
                // text as the reason.
                return xdSipServiceContext.drop(false, XDUtil.getStackTrace(exception));
            }
            
            String host = null;
            // Defaults: port 5060 applies when sent-by carries no port, and chain 0 is always
            // passed to makeEndPointPath.
            int port = 5060;
            int chain = 0;
            int memberId = 0;
            
            final String sbAddress = viaHeader.getSentBy();
            final String receivedIp = viaHeader.getReceived();
            
            if (sbAddress != null)
            {
                // the sent-by address may be in IPv6 format:
                // "[2001:db8::1]:15000" -> "2001:db8::1" 
                int occur = sbAddress.indexOf("[");
                
                if ( occur != -1 )
                {
                    if ( tc.isDebugEnabled() ) { Tr.debug(tc, "ViaHeader sentby address is in IPv6 format \"" + sbAddress + "\""); }
                    
                    int end = sbAddress.indexOf("]");
                    // For "[2001:db8::1]:15000", occur is 0 and end is 12, so host is characters 1
                    // to 11, "2001:db8::1". The port search then starts at end, which skips the
                    // colons inside the brackets, finds index 13 and gives port 15000.
                    host = sbAddress.substring(occur+1, end).trim();
                    
                    if ( tc.isDebugEnabled() ) { Tr.debug(tc, "IPv6 address = \"" + host + "\""); }
                    
                    occur = sbAddress.indexOf(":",end);
                    
                    if (occur != -1)
                    {
                        // A port that isn't a number makes parseInt throw NumberFormatException,
                        // which this method doesn't catch; filterExit still runs.
                        port = Integer.parseInt(sbAddress.substring(occur + 1, sbAddress.length()).trim());
                    }
                    
                    if ( tc.isDebugEnabled() ) { Tr.debug(tc, "IPv6 port number = \"" + port + "\""); }                    
                }
                else
                {
                    int ind = sbAddress.indexOf(":");
                    
                    if (ind != -1)
                    {
                        port = Integer.parseInt(sbAddress.substring(ind + 1, sbAddress.length()).trim());
                    }
                    else
                    {
                        ind = sbAddress.length();
                    }
                    
                    host = sbAddress.substring(0, ind);
                }                
            }
            
            // The received parameter replaces only the host; the port still comes from sent-by. If
            // both sent-by and received are absent, host stays null when the path is built.
            if (receivedIp != null)
            {
                host = receivedIp;
            }
            
            final String addr = routeMgr.makeEndPointPath(host, port, chain);
            
            if (tc.isDebugEnabled()){Tr.debug(tc, "endpoint path: " +  addr);}
            
            final XdEndPoint endPoint = routeMgr.getEndPoint2(addr);
            
            // An address that names no known endpoint lets the response pass with no endpoint, no
            // affinity and no classification set on the context.
            if (endPoint == null)
            {
                if (tc.isEntryEnabled()) {Tr.exit(tc, "doFilter - endpoint '" + addr + "' not found");}
                
                // unknown endpoint: let the response pass without affinity
                return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
            }
            
            xdSipServiceContext.setXdEndPoint(endPoint);
            // The endpoint and affinity are both set on the XD context before
            // performSlaClassification is called.
            xdSipServiceContext.setAffinity(true);
            
            // classify the response
            performSlaClassification(xdSipServiceContext);
            
            if (tc.isEntryEnabled()) {Tr.exit(tc, "doFilter " + sipServiceContext);}
            return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
        }
        finally
        {
            xdSipServiceContext.filterExit();
        }
    }
}
