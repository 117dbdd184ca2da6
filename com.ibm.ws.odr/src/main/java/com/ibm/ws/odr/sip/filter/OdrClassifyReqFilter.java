/*
 * Classifies a SIP request and carries out the action of the rule it matches. Server connections
 * pass through untouched. Otherwise the filter gets the XD context from the inherited ODR manager
 * and asks the inherited rule manager for a route action, then branches on its type. A route
 * action runs SLA classification and picks a cluster when no endpoint is set yet. A reject action
 * records the rejection and returns the rule's status. A redirect action stores the redirect URL
 * as a context attribute. Every path after filterEntry runs filterExit in the finally block, so
 * the entry and exit calls stay paired.
 */
package com.ibm.ws.odr.sip.filter;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.route.XdEndPoint;
import com.ibm.ws.odr.rule.RouteActionImpl;
import com.ibm.ws.odr.sip.XdSipServiceContextImpl;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;

public final class OdrClassifyReqFilter extends OdrClassifyFilter
{
    private final static TraceComponent tc = TrUtil.register(
                                                 OdrClassifyReqFilter.class);
                                                 
    public OdrClassifyReqFilter() throws Exception
    {
    }
                                                 
    public StatusCodes doFilter(SipProxyServiceContext sipServiceContext) throws Exception
    {
        if (tc.isEntryEnabled()) {Tr.entry(tc, "doFilter " + sipServiceContext);}
        
        // Only messages that are not on a server connection are classified; the early return comes
        // before filterEntry, so no filterExit is owed on this path.
        if (sipServiceContext.isServerConnection())
        {
            if (tc.isEntryEnabled()) {Tr.exit(tc, "doFilter - is server connection");}
            return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
        }
        
        /**
        * An EmptyTargetDescriptor left on the context by an earlier filter
        * is removed so that a real target can be selected.
        */
        if (sipServiceContext.getTargetDescriptor() != null &&
                sipServiceContext.getTargetDescriptor() instanceof OdrAffinityFilter.EmptyTargetDescriptor)
        {
            sipServiceContext.setTargetDescriptor(null);
        }
        
        // The inherited ODR manager maps the proxy context to its XD context, which the rule
        // lookup, the classification and the reject calls below all work on.
        final XdSipServiceContextImpl xdSipServiceContext = 
            (XdSipServiceContextImpl)odrMgr.getXdServiceContext(sipServiceContext);
            
        xdSipServiceContext.filterEntry(OdrClassifyReqFilter.class.getSimpleName());
        
        try
        {
            RouteActionImpl routeAction = (RouteActionImpl) ruleMgr
                .getRouteAction(xdSipServiceContext);
                
            // 0 = route, 1 = reject, 2 = redirect
            switch (routeAction.getType())
            {            
                case 0 :
                
                    // Classification runs before the endpoint check, so it happens whether or not
                    // an endpoint is already on the context.
                    performSlaClassification(xdSipServiceContext);
                    
                    final XdEndPoint endPoint = xdSipServiceContext.getXdEndPoint();
                    
                    // An endpoint already on the context skips cluster selection. Only when none
                    // is set must selectCluster return a non-null cluster; otherwise the request
                    // is rejected and the inherited STATUS_UNAVAILABLE is returned.
                    if (endPoint == null)
                    {
                        if (routeAction.selectCluster(xdSipServiceContext) == null)
                        {
                            xdSipServiceContext.reject("no cluster found");
                            if (tc.isEntryEnabled()) {Tr.exit(tc, "doFilter - failed to select cluster");}
                            return STATUS_UNAVAILABLE;
                        }
                    }
                    
                    if (tc.isEntryEnabled()) {Tr.exit(tc, "doFilter " + sipServiceContext);}
                    return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
                                            
                case 1 :
                
                    // the matched rule has a reject action
                    xdSipServiceContext.reject("matched a rule with a reject action");
                    
                    // The status returned is the one carried by the matched rule's action, not a
                    // fixed code.
                    return routeAction.getStatusCode();
                    
                case 2 :
                
                    // the matched rule has a redirect action
                    sipServiceContext.setAttribute("redirect.url",
                        routeAction.getRedirectURL());
                        
                    // The filter itself returns success; acting on the redirect.url attribute is
                    // left to code that reads that attribute later.
                    return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
                    
                default :
                
                    // Any type other than 0, 1 or 2 is thrown as an IllegalStateException;
                    // filterExit still runs in the finally block.
                    throw new IllegalStateException(
                        "unknown route action type: " + routeAction.getType());
            }
        }
        finally
        {
            xdSipServiceContext.filterExit();
        }
    }
}
