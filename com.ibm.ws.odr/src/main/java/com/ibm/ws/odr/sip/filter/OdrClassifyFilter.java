/*
 * Gives SIP filters a shared setup for SLA classification. init fetches the ODR manager, the route
 * manager and the SIP rule manager. Subclasses then call performSlaClassification, which copies
 * the matching SLA action's transaction class, service class, service goal and importance onto the
 * message context. init must run first, because ruleMgr is null until then.
 */
package com.ibm.ws.odr.sip.filter;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.ws.odr.rule.RuleMgrImpl;
import com.ibm.ws.odr.sip.XdSipServiceContextImpl;
import com.ibm.ws.odr.util.OdrConstants;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odr.OdrManager;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.odr.rule.SlaAction;
import com.ibm.wsspi.proxy.filter.sip.SipDefaultFilter;
import com.ibm.wsspi.sip.channel.SIPMessage;

/**
 * Base class for SIP filters that perform SLA classification.
 */
public abstract class OdrClassifyFilter extends SipDefaultFilter implements
                OdrConstants {
    private static final TraceComponent tc = TrUtil
                    .register(OdrClassifyFilter.class);

    protected OdrManager odrMgr;

    protected RouteMgr routeMgr;

    protected RuleMgrImpl ruleMgr;
    
    /**
     * Cached copy of the 503 status code
     */
    StatusCodes STATUS_UNAVAILABLE;

    public OdrClassifyFilter() throws Exception {
        super();
        // The 503 code is read by reflection from SIPMessage's public static field once per filter
        // instance; a missing field makes the constructor throw.
        STATUS_UNAVAILABLE = (StatusCodes)
                        SIPMessage.class.getField("STATUS_UNAVAILABLE").get(null);
    }

    /** {@inheritDoc} */
    @Override
    public void init() throws Exception {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "init");
        }

        odrMgr = OdrManagerFactory.getManager();
        routeMgr = RouteMgr.getInstance();
        // The SIP instance from the manager is cast to the concrete rule manager, which provides
        // the getSlaAction lookup used below.
        ruleMgr = (RuleMgrImpl) odrMgr.getSipInstance();

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "init");
        }
    }

    protected void performSlaClassification(XdSipServiceContextImpl xdCtx)
                    throws Exception {

        final SlaAction result = ruleMgr.getSlaAction(xdCtx);

        // A missing action throws before any setter runs, so the context is never left partly
        // classified.
        if (result == null) {
            throw new Exception("no SLA action");
        }

        if (tc.isDebugEnabled()) Tr.debug(tc, "SLA classification=" + result +
                        "; ctx=" + xdCtx);

        xdCtx.setTransactionClassNode(result.getTransactionClassNode());
        xdCtx.setServiceClassNode(result.getServiceClassNode());
        xdCtx.setServiceGoalNode(result.getServiceGoalNode());
        xdCtx.setImportance(result.getImportance());
    }
}
