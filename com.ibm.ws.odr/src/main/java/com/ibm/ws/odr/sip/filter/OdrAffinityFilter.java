/*
 * Keeps the SIP messages of a call on one target. A logical server name carried by the message
 * pins it to that server; if the name can't be resolved, the message is dropped on UDP and
 * rejected with 503 otherwise. For UDP messages with a call id, the call id hash picks an owning
 * ODR in each ODR cluster view. When this server owns the call, it reuses the shared decisions
 * stored for it (chosen endpoint, INVITE timing) and continues the chain through
 * proceedDownstream. Otherwise forwardToAnotherOdr records this server in the WsOdrs header and
 * ends the chain with the other ODR as target. init must run before doFilter, because it fills the
 * singleton fields.
 */
package com.ibm.ws.odr.sip.filter;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.OdrConfig;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.ws.odr.route.Server;
import com.ibm.ws.odr.route.XdEndPoint;
import com.ibm.ws.odr.sip.Trace;
import com.ibm.ws.odr.sip.XdSipServiceContextImpl;
import com.ibm.ws.odr.sip.route.Odr;
import com.ibm.ws.odr.sip.route.OdrClusterView;
import com.ibm.ws.odr.sip.route.OdrClusterViewMgr;
import com.ibm.ws.odr.sip.route.OdrTargetDescriptor;
import com.ibm.ws.odr.sip.route.SipDecisions;
import com.ibm.ws.odr.sip.route.SipDecisionsMap;
import com.ibm.ws.odr.sip.util.SipUtil;
import com.ibm.ws.odr.trace.sip.InviteRetransmissionDrops;
import com.ibm.ws.odr.util.OdrConstants;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.dwlm.client.TargetDescriptorCallback;
import com.ibm.wsspi.dwlm.client.TargetServerApplication;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.proxy.filter.sip.SipDefaultFilter;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor;
import com.ibm.wsspi.sip.channel.SIPMessage;
import com.ibm.wsspi.sip.channel.protocol.SIPUri;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps SIP messages of a call on the same target, either through the
 * logical server name carried by the message or through the ODR that
 * owns the call id.
 */
@SuppressWarnings("deprecation")
public final class OdrAffinityFilter extends SipDefaultFilter implements
                OdrConstants {
    private static final TraceComponent tc = TrUtil
                    .register(OdrAffinityFilter.class);

    /**
     * Shared empty array that stands in for the ODR name list when the message has no WsOdrs
     * header, so the loop's nameIsInList check finds no match.
     */
    private static final String[] NO_ODRS = new String[0];

    /**
     * This field and the three singleton fields after it are null until init runs, and every
     * doFilter path beyond the server connection check uses at least one of them.
     */
    private OdrClusterViewMgr clusterViewMgr;

    private SipDecisionsMap decisionsMap;

    /**
     * Name this ODR appends to the WsOdrs header whenever it forwards a message or records that it
     * has looked at one.
     */
    private String myServerName;

    private RouteMgr routeMgr;

    private OdrConfig odrConfig;

    /**
     * Target with no routing data. It is set whenever the chain continues with neither an endpoint
     * nor a forwarding target chosen by this filter.
     */
    private final EmptyTargetDescriptor EMPTY_TARGET_DESCRIPTOR = new EmptyTargetDescriptor();

    /**
     * Marker searched for in the To header. A message carrying it is dropped rather than rejected
     * again when the call's earlier decision found no endpoint.
     */
    private static final String PROXY_REJECT_TAG = ";tag=ibmProxyReject";

    /** Cached copy of the 503 status code */
    StatusCodes STATUS_UNAVAILABLE = (StatusCodes)
                    SIPMessage.class.getField("STATUS_UNAVAILABLE").get(null);

    public OdrAffinityFilter() throws Exception {
        super();
    }

    /** {@inheritDoc} */
    @Override
    public void init() throws Exception {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "SipAffinityFilter.init");
        }

        // The cluster view manager must be stored before the server name is read from it on the
        // next line but one.
        clusterViewMgr = OdrClusterViewMgr.getInstance();
        decisionsMap = SipDecisionsMap.getInstance();
        myServerName = clusterViewMgr.getMyServerName();

        routeMgr = RouteMgr.getInstance();
        odrConfig = OdrConfig.getInstance();

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "SipAffinityFilter.init");
        }
    }

    /** {@inheritDoc} */
    public StatusCodes doFilter(SipProxyServiceContext proxyCtx)
                    throws Exception {

        if (tc.isEntryEnabled()) Tr.entry(tc, "doFilter", proxyCtx);

        // filterEntry here is paired with filterExit in the finally block, so every return and
        // exception path below closes the filter entry.
        final XdSipServiceContextImpl xdCtx =
                        XdSipServiceContextImpl.obtain(proxyCtx);
        xdCtx.filterEntry("OdrAffinityFilter");

        try {
            Trace.receive(xdCtx);

            // Messages on a server connection pass through untouched, so the affinity rules below
            // apply only to the other side of the proxy.
            if (proxyCtx.isServerConnection()) {
                if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - is server connection");
                return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
            }

            // A non-empty logical server name decides the target on its own, before transport type
            // or call id are considered.
            String logicalName = SipUtil.getLogicalServerName(proxyCtx.getMessage(), proxyCtx.isServerConnection());
            if (logicalName != null && logicalName.length() != 0) {
                String err = null;
                // Two failures share one error path: a name no server is registered under, and a
                // known server for which setXdEndPoint reports no endpoint.
                Server server = routeMgr.getServerByLogicalName(logicalName);
                if (server == null) {
                    err = "unknown logical server name: '" + logicalName + "'";
                } else if (!xdCtx.setXdEndPoint(server)) {
                    err = "no endpoint for " + server;
                }

                if (err != null) {

                // Over UDP the message is dropped; otherwise it is rejected.
                if (proxyCtx.getTransportType() == 0) {
                    // Transport type 0 is the UDP case, as the later "not UDP" trace shows. Here
                    // the message is dropped instead of being answered with 503.
                    Trace.drop(xdCtx, err);
                    if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - " + err + "; dropping message " +
                                    proxyCtx);
                    return xdCtx.drop(false, err);
                } else {
                    xdCtx.reject("logical server name not found: " + logicalName);
                    if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - " + err + "'; unavailable " +
                                    proxyCtx);
                    return STATUS_UNAVAILABLE;
                }
                }

                // When this line is reached, setXdEndPoint has already succeeded for the named
                // server, and the chain continues toward it.
                xdCtx.setAffinity(true);
                if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - affinity to " + server +
                                "; logical server is " + logicalName);
                return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
            }

            SIPMessage message = proxyCtx.getMessage();
            // An ACK without a logical server name is dropped on every transport, because this
            // check comes before the UDP test.
            if (message.getMethod().equals("ACK")) {
                if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - dropping ACK w/o affinity");
                return xdCtx.drop(true, "ACK with no affinity");
            } else if (proxyCtx.getTransportType() != 0) {
                if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - not UDP");
                proxyCtx.setTargetDescriptor(EMPTY_TARGET_DESCRIPTOR);
                return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
            }

            String callId = xdCtx.getCallId();
            if (callId == null) {
                if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - no call ID");
                proxyCtx.setTargetDescriptor(EMPTY_TARGET_DESCRIPTOR);
                return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
            }

            // Use the callId to determine which ODR server is
            // responsible for this call's decisions.

            int callIdHash = Math.abs(callId.hashCode());

            // if hdrVal is not null, the value will be a comma-separated list
            // of ODR server names
            String hdrVal = message.getHeaderAsString("WsOdrs");

            // Every view is asked with the same call id hash, so for a given call each view names
            // one ODR.
            OdrClusterView[] odrViews = clusterViewMgr.getOdrClusterViews();

            if (tc.isDebugEnabled()) Tr.debug(tc, "callId=" + callId + ", odrViewCount=" +
                            odrViews.length + ", hdrVal=" + hdrVal);

            // With a single ODR cluster view, process locally if this server
            // is the ODR responsible for the call, otherwise forward to it.
            if (odrViews.length == 1) {
                // With one view, the hashed ODR either is this server, which handles the call
                // locally, or is the destination the message is forwarded to.
                final Odr odr = odrViews[0].getOdr(callIdHash);

                if (odr.isMe) {
                    // Passing true asks for decisions to be created when the call has none yet.
                    SipDecisions decisions = decisionsMap.getDecisions(callId, true);
                    xdCtx.setSharedDecisions(decisions);

                    if (message.getMethod().equals("INVITE")) {
                        // A positive time of last permitted INVITE means an earlier INVITE of this
                        // call already passed, so this one is tagged as retransmission "1".
                        if (decisions.getTimeOfLastPermittedInvite() > 0) {
                            xdCtx.retransmission("1");
                        }
                        // A negative result means the INVITE came within the configured minimum
                        // gap. Its magnitude is the time since the last one, so -120 is traced as
                        // sinceLast=120, and the INVITE is dropped.
                        final long sinceLast = decisions.shouldPermitInvite(odrConfig.getMinMillisBetweenInviteRetransmissions());
                        if (sinceLast < 0) {
                            if (InviteRetransmissionDrops.tc.isDebugEnabled()) {
                                Tr.debug(InviteRetransmissionDrops.tc, "dropping invite retransmission for callId="+xdCtx.getCallId()+", sinceLast="+(-sinceLast));
                            }
                            if (tc.isEntryEnabled()) Tr.exit(tc,"doFilter - dropping invite retransmission");
                            return xdCtx.drop(false, "INVITE retransmission");
                        }
                    }

                    // Decision slot 3 holds the endpoint chosen earlier for this call. Null means
                    // none has been chosen yet; an empty string means an earlier attempt found no
                    // endpoint.
                    String logicalEndpoint = (String) decisions.getDecision(3);
                    if (logicalEndpoint != null) {
                        if (logicalEndpoint.length() == 0) {
                            if (tc.isDebugEnabled()) Tr.debug(tc, "no endpoint available (previous decision)");
                            if (hasRejectTag(message)) { // Don't return error status in response to proxy reject
                                if (tc.isEntryEnabled() ) Tr.exit(tc, "doFilter", "follow-up to proxy reject - dropping message");
                                return xdCtx.drop(false, "previous reject due to endpoint " + logicalEndpoint + " not found");
                            }
                            // Without the reject tag, the earlier outcome is repeated as a 503
                            // reject.
                            xdCtx.reject("previous reject due to endpoint " + logicalEndpoint + " not found");
                            return STATUS_UNAVAILABLE;
                        }

                        if (tc.isDebugEnabled()) Tr.debug(tc, "UDP retransmission affinity to " + logicalEndpoint);
                        // The stored endpoint is reused so the call sticks to it. If the endpoint
                        // no longer resolves, the message is dropped, not load balanced elsewhere.
                        if (!setXdEndPoint(xdCtx, logicalEndpoint)) {
                            if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter", "dropping message since endpoint is not found");
                            return xdCtx.drop(false, "endpoint " + logicalEndpoint + " not found");
                        }
                    }

                    // hdrVal is non-null only when the message already passed other ODRs;
                    // proceedDownstream then strips the ODR headers and restores the client
                    // address.
                    StatusCodes sc = proceedDownstream(xdCtx, hdrVal);

                    if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - proceeding");
                    return sc;
                } else {
                    StatusCodes sc = forwardToAnotherOdr(xdCtx, odr, hdrVal);

                    if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - forwarding");
                    return sc;
                }
            } else if (odrViews.length == 0) {
                // With no view, no ODR can own the call, so the message fails with an exception.
                throw new Exception(
                "No ODR cluster views were found.  Possible initialization problem.");
           }

            // Several ODR cluster views: walk the views to find whether this
            // server owns the call, or which ODR to forward the message to.
            // ODRs already listed in the header are skipped.

            final String[] odrNames = (hdrVal == null) ? NO_ODRS : hdrVal.split(",");

            // The ODR of the last view is held back as the fallback. The loop visits only the
            // views before it.
            int lastViewIndex = odrViews.length - 1;

            // The ODR responsible for the call in the last cluster view
            final Odr lastOdr = odrViews[lastViewIndex].getOdr(callIdHash);
            Server xdSrv = null;

            Odr forwardToOdr = null;

            if (tc.isDebugEnabled()) Tr.debug(tc, "processing " + odrViews.length + " ODR cluster views; lastOdr=" + lastOdr);

            OdrClusterView v;
            Odr odr;
            // The first view in which this server owns the call decides the outcome, unless the
            // local check returns WAIT. In that case the loop moves on to the next view.
            for (int x = 0; x < lastViewIndex; x++) {
                v = odrViews[x];
                odr = v.getOdr(callIdHash);

                if (tc.isDebugEnabled()) Tr.debug(tc, "clusterView " + x + "; odr=" + odr);

                // An ODR equal to the last view's ODR is skipped here, so that ODR is only
                // considered after the loop.
                if (odr == lastOdr) continue;

                if (odr.isMe) {
                    // The ODR responsible for the call is me; so check locally
                    // for retransmission.
                    StatusCodes sc = checkLocallyForRetransmission(xdCtx, callId, hdrVal, false);
                    // The local check doesn't create decisions in this pass. WAIT means no
                    // endpoint is stored here yet, and it also appends this server to the
                    // message's WsOdrs header. SUCCESS continues downstream; a drop or 503 result
                    // is returned unchanged.
                    if (sc == SipFilterStatusCode.STATUS_FILTER_WAIT) {
                        continue;
                    }

                    if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - decision already made");

                    if (sc == SipFilterStatusCode.STATUS_FILTER_SUCCESS) {
                        sc = proceedDownstream(xdCtx, hdrVal);
                    }

                    if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - loop, sc=" + sc);

                    return sc;
                }

                else if (forwardToOdr == null) {
                    // The first ODR in view order that is not already in WsOdrs, is reachable and
                    // has a non-null SIPU target descriptor becomes the forward target. Later
                    // candidates are ignored once one is set.
                    final OdrTargetDescriptor sipuTD = odr.getSipuTargetDescriptor();

                    // ODRs already named in WsOdrs have seen this message. Skipping them keeps a
                    // message from passing back and forth between ODRs.
                    if (nameIsInList(odr.name, odrNames)) continue;
                    if (!odr.isReachable()) continue;
                    if (sipuTD == null) continue;
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "setting nextOdr to "+odr);

                    forwardToOdr = odr;
                }
            }

            if (tc.isDebugEnabled())
                Tr.debug(tc, "nextOdr="+forwardToOdr);

            // With no candidate from the earlier views, the last view's ODR is used if it is
            // another reachable ODR with a target descriptor; otherwise the message is handled on
            // this server.
            if (forwardToOdr == null) {
                OdrTargetDescriptor sipuTD = lastOdr.getSipuTargetDescriptor();
                if (!lastOdr.isMe && lastOdr.isReachable() && sipuTD != null) {
                    // put last ODR on last choice and continue
                    forwardToOdr = lastOdr;
                }
                // The last ODR is this server, unreachable or has no target
                // descriptor: continue the processing locally.
                else {
                    // If the decisions for this call are already done,
                    // continue to the filter chain using them.
                    StatusCodes sc = checkLocallyForRetransmission(xdCtx, callId, hdrVal, true);
                    if (tc.isDebugEnabled()) Tr.debug(tc, "statuscode="+sc);
                    // Only END and 503 stop here. WAIT, meaning no endpoint is fixed yet, and
                    // SUCCESS both continue downstream.
                    if (sc == SipFilterStatusCode.STATUS_FILTER_END) {
                        if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - end");
                        return SipFilterStatusCode.STATUS_FILTER_END;
                    }

                    if (sc == STATUS_UNAVAILABLE) {
                        if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - unavailable");
                        return STATUS_UNAVAILABLE;
                    }

                    if (tc.isDebugEnabled()) Tr.debug(tc, "before proceedDownstream");

                    StatusCodes ret = proceedDownstream(xdCtx, hdrVal);

                    if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - checked locally and continuing to next filter; sc=" + ret);
                    return ret;
                }
            }

            // Reached only when a forward target was found, either in the loop or as the last-view
            // fallback.
            StatusCodes sc = forwardToAnotherOdr(xdCtx, forwardToOdr, hdrVal);

            if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter - forwarded to " + forwardToOdr);
            return sc;
        } finally {
            xdCtx.filterExit();
        }
    }

    /**
     * Looks up an endpoint by logical name. When found, it sets both the endpoint and its server's
     * cluster on the context; an unknown name returns false and leaves the context unchanged.
     */
    private boolean setXdEndPoint(XdServiceContextImpl xdCtx, String logicalEndpoint) throws Exception {
        XdEndPoint p = routeMgr.getEndPoint(logicalEndpoint);
        if (p == null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "setXdEndPoint: endpoint not found: " + logicalEndpoint);
            return false;
        }

        xdCtx.setXdEndPoint(p);
        xdCtx.setCluster(p.getServer().getCluster());
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setXdEndPoint: cluster=" + p.getServer().getCluster()
                            + ", endpoint=" + p);
        return true;
    }

    /**
     * Reuses decisions stored for the call on this ODR. It returns SUCCESS with the endpoint set
     * when one was recorded, and a drop or 503 when the earlier decision found none. Otherwise it
     * returns WAIT; with decisions present and createDecisions true, it does so before touching
     * any header.
     */
    private StatusCodes checkLocallyForRetransmission(XdSipServiceContextImpl xdCtx, String callId, String hdrVal, boolean createDecisions) throws Exception {

        if (tc.isDebugEnabled()) Tr.debug(tc, "checkLocallyForRetransmission of " + callId);

        final SIPMessage msg = xdCtx.getSipProxyServiceContext().getMessage();
        final SipDecisions decisions = decisionsMap.getDecisions(callId, createDecisions);

        if (decisions != null) {
            // Finding any decisions for the call marks the message as retransmission "2", whether
            // or not they name an endpoint.
            xdCtx.retransmission("2");
            xdCtx.setSharedDecisions(decisions);

            String logicalEndpoint = (String) decisions.getDecision(3);
            if (logicalEndpoint != null) {
                if (logicalEndpoint.length() == 0) {
                    if (tc.isDebugEnabled()) Tr.debug(tc, "no endpoint available (previous decision)");
                    if (hasRejectTag(msg)) { // Don't return error status in response to proxy reject
                        if (tc.isEntryEnabled() ) Tr.exit(tc, "doFilter", "follow-up to proxy reject - dropping message");
                        return xdCtx.drop(false, "previously rejected due to no " + logicalEndpoint + " endpoint");
                    }
                    xdCtx.reject("previously rejected due to no " + logicalEndpoint + " endpoint");
                    return STATUS_UNAVAILABLE;
                }

                if (!setXdEndPoint(xdCtx, logicalEndpoint)) {
                    if (tc.isEntryEnabled()) Tr.exit(tc, "doFilter", "dropping message since endpoint is not found");
                    return xdCtx.drop(false, "endpoint " + logicalEndpoint + " not found");
                }

                if (tc.isDebugEnabled()) Tr.debug(tc, "retransmission affinity to endpoint " + logicalEndpoint);
                return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
            }

            if (createDecisions) {
                if (tc.isDebugEnabled()) Tr.debug(tc, "no logical server; load balancing is permissible");
                return SipFilterStatusCode.STATUS_FILTER_WAIT;
            }
        }

        // Remember that we've seen this request/response
        final String odrs = (hdrVal == null) ? myServerName : (hdrVal + "," + myServerName);
        // For example, hdrVal "odrA" on server "odrB" gives "odrA,odrB", and with no header the
        // value is just "odrB". The list is what nameIsInList checks on later hops.
        msg.setHeader("WsOdrs", odrs);

        if (tc.isDebugEnabled()) Tr.debug(tc, "retransmission not found for " + callId);
        return SipFilterStatusCode.STATUS_FILTER_WAIT;
    }

    /**
     * Marks the message as seen by this ODR and makes the destination ODR's SIPU target descriptor
     * the target. It returns END, so no later filter in this chain handles the message.
     */
    private StatusCodes forwardToAnotherOdr(XdSipServiceContextImpl xdCtx, final Odr dest, String hdrVal) throws Exception {
        final SipProxyServiceContext proxyCtx = xdCtx.getSipProxyServiceContext();

        if (tc.isDebugEnabled()) Tr.debug(tc, "forwardToAnotherOdr " + dest + ", ctx=" + proxyCtx);

        final SIPMessage message = proxyCtx.getMessage();

        final String newVal;
        // Only the first forward records the client's host address and port, joined by ':', in
        // WsRaddr. Later hops keep that header and only extend WsOdrs.
        if (hdrVal == null) {
            // First time we record someone asked
            // this call: remember its IP
            message.setHeader("WsRaddr", message.getRemoteAddress().getAddress().getHostAddress()
                            + ":" + message.getRemoteAddress().getPort());
            newVal = myServerName;
        } else {
            newVal = hdrVal + "," + myServerName;
        }
        message.setHeader("WsOdrs", newVal);

        proxyCtx.setTargetDescriptor(dest.getSipuTargetDescriptor());

        // The context is released before returning END. The filterExit in doFilter's finally block
        // still runs afterward.
        xdCtx.release();
        return SipFilterStatusCode.STATUS_FILTER_END;
    }

    /**
     * Returns SUCCESS so the chain continues. For a message that came through other ODRs, it
     * removes WsOdrs and WsRaddr and sets the remote address back to the recorded client. Without
     * a chosen endpoint, it sets the empty target descriptor.
     */
    private StatusCodes proceedDownstream(XdSipServiceContextImpl xdCtx, String hdrVal)
                    throws Exception {

        if (tc.isDebugEnabled()) Tr.debug(tc, "proceedDownstream hdrVal=" + hdrVal + ", xdCtx=" +
                        xdCtx);

        final SipProxyServiceContext proxyCtx = xdCtx.getSipProxyServiceContext();

        if (hdrVal != null) {
            SIPMessage msg = proxyCtx.getMessage();
            msg.removeHeader("WsOdrs");

            String addr = msg.getHeaderAsString("WsRaddr");
            msg.removeHeader("WsRaddr");
            // WsRaddr is written by forwardToAnotherOdr on the first forward of the message. Its
            // text is read before the header is removed.
            InetSocketAddress socketAddr = getSocketAddr(addr);
            msg.setRemoteAddress(socketAddr);
        }

        if (xdCtx.getXdEndPoint() == null) {
            proxyCtx.setTargetDescriptor(EMPTY_TARGET_DESCRIPTOR);
        }

        return SipFilterStatusCode.STATUS_FILTER_SUCCESS;
    }

    /**
     * Upper bound on the number of cached client addresses, enforced by removeEldestEntry below.
     */
    private static final int MAX_SOCKET_ADDRS = 1000;

    // client addresses of forwarded messages, shared by the threads of the filter; the least recently used go first
    private final Map<String,InetSocketAddress> socketMap = Collections.synchronizedMap(
                    new LinkedHashMap<String,InetSocketAddress>(16, 0.75f, true) {
        // Called after each put. When a put brings the size to 1001, the eldest entry is removed,
        // so the map never holds more than 1000 addresses.
        protected boolean removeEldestEntry(Map.Entry<String,InetSocketAddress> eldest) {
            return size() > MAX_SOCKET_ADDRS;
        }
    });

    /**
     * Parses a host:port string from WsRaddr and caches the result under the raw string, so
     * repeated messages from the same client skip the parse and host resolution. A string with no
     * ':' makes substring throw, and a non-numeric port makes parseInt throw.
     */
    private InetSocketAddress getSocketAddr(String addrStr) throws Exception {
        InetSocketAddress ret = socketMap.get(addrStr);
        if (ret == null) {
            // the port follows the last ':' so IPv6 addresses are kept whole
            int x = addrStr.lastIndexOf(':');
            String ip = addrStr.substring(0, x);
            String port = addrStr.substring(x + 1);
            ret = new InetSocketAddress(InetAddress.getByName(ip), Integer.parseInt(port));
            // The get and the put are separate synchronized calls, so two threads may both parse
            // the same string; the second put just replaces the entry with an equal address.
            socketMap.put(addrStr, ret);
        }
        return ret;
    }

    /**
     * Linear exact match. An empty list, such as NO_ODRS, always gives false.
     */
    private boolean nameIsInList(String name, String[] aNameList) {
        for (int x = 0; x < aNameList.length; x++) {
            if (name.equals(aNameList[x])) return true;
        }
        return false;
    }

    /**
     * @param msgCtx the proxy context holding the message
     * @return true only if it is an ACK message.
     */
    public boolean isAck(SipProxyServiceContext msgCtx) {

        SIPMessage msg = msgCtx.getMessage();
        // A missing message or a null method both give false instead of throwing.
        if (msg == null) return false;

        String method = msg.getMethod();

        if (tc.isDebugEnabled()) Tr.debug(tc, "Method of " + msg + " is " + method);

        if (method != null && method.equals("ACK")) {
            return true;
        }

        return false;
    }

    private boolean hasRejectTag(SIPMessage message) {
        // Only the first To header is searched, and a missing header counts as having no reject
        // tag.
        String toVal = message.retrieveHeaderInUTF8Format(SIPMessage.HDR_TO, 0);
        return (toVal != null) && (toVal.indexOf(PROXY_REJECT_TAG) >= 0);
    }

    /**
     * Target that names no server: every getter returns null, 0 or false, and every setter,
     * callback and reference count method does nothing.
     */
    protected class EmptyTargetDescriptor implements SipTargetDescriptor {

        public void connectCallback(Exception arg0) {
        }

        public String getCellName() {
            return null;
        }

        public TCPConnectRequestContext getConnectContext() {
            return null;
        }

        public String getDebugInfo() {
            return null;
        }

        public String getNodeName() {
            return null;
        }

        public ODCNode getODCChannelChain() {
            return null;
        }

        public String getServerName() {
            return null;
        }

        public TargetServerApplication getTargetServerApplication(String arg0) {
            return null;
        }

        public VirtualConnectionFactory getVirtualConnectionFactory() {
            return null;
        }

        public boolean isLocal() {
            return false;
        }

        public void obtainRefCount() {
        }

        public boolean releaseRefCount() {
            return false;
        }

        public void setRefCountCallback(TargetDescriptorCallback arg0, Object arg1) {
        }

        public String getLocalHostname() {
            return null;
        }

        public int getLocalInterfaceIndex() {
            return 0;
        }

        public int getLocalPort() {
            return 0;
        }

        public String getLogicalServerName() {
            return null;
        }

        public String getRemoteHostname() {
            return null;
        }

        public int getRemotePort() {
            return 0;
        }

        public Identity getServerId() {
            return null;
        }

        public SIPUri getSipUri() {
            return null;
        }

        public int getTransportType() {
            return 0;
        }

        public boolean isServerBound() {
            return false;
        }

        public void setLocalHostname(String arg0) {
        }

        public void setLocalInterfaceIndex(int arg0) {
        }

        public void setLocalPort(int arg0) {
        }

        public void setRemoteHostname(String arg0) {
        }

        public void setRemotePort(int arg0) {
        }
    }
}
