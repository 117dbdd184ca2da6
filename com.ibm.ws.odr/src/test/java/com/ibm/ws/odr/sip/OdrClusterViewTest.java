/*
 * Tests how odr1 shares SIP calls with a second ODR through the HA group. Each Call-ID belongs to
 * one ODR, and the other ODR forwards that call's requests over UDP with headers that carry the
 * ODRs passed and the original sender. odr2 is played by a core stack that joins the group,
 * answers each membership change with its UDP end point and records what odr1 sends it. awaitViews
 * polls OdrClusterViewMgr until odr1 has the expected views. Tests cover forwarding,
 * retransmission decisions in SipDecisionsMap, calls of a departed ODR and call state taken over
 * from a stopping ODR.
 */
package com.ibm.ws.odr.sip;

import static com.ibm.ws.odr.sip.Sip.UDP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.route.XdEndPoint;
import com.ibm.ws.odr.sip.route.Odr;
import com.ibm.ws.odr.sip.route.OdrClusterView;
import com.ibm.ws.odr.sip.route.OdrClusterViewMgr;
import com.ibm.ws.odr.sip.route.OdrMsg;
import com.ibm.ws.odr.sip.route.OdrTargetDescriptor;
import com.ibm.ws.odr.sip.route.SipDecisions;
import com.ibm.ws.odr.sip.route.SipDecisionsMap;
import com.ibm.ws.odr.sip.route.SipDecisionsMapState;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.hamanager.AsynchOperationComplete;
import com.ibm.wsspi.hamanager.GroupManager;
import com.ibm.wsspi.hamanager.GroupMemberId;
import com.ibm.wsspi.hamanager.GroupName;
import com.ibm.wsspi.hamanager.HAGroup;
import com.ibm.wsspi.hamanager.HAGroupCallback;
import com.ibm.wsspi.hamanager.corestack.CoreStack;
import com.ibm.wsspi.hamanager.datastack.MsgQoS;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.sip.channel.SIPMessage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * odr1 (booted) and a second ODR odr2 (its part in the HA group played here: it sends its SIP UDP end point
 * 127.0.0.1:5080 to each member that joins) in HA group ODR_CLUSTER. Each Call-ID belongs to the ODR at
 * |hash| mod 2 of the names sorted case-insensitively. Short spans for this process: decisions kept 1500 ms (the
 * prune period too), superseded views 100 ms.
 */
public class OdrClusterViewTest {
    /**
     * Group member server names, with cell, node and server separated by backslashes.
     */
    private static final String ODR1 = "odrCell\\odrNode\\odr1", ODR2 = "odrCell\\odrNode\\odr2";
    /**
     * The HA callback appends to this list while tests read it, so both sides synchronize on the
     * list.
     */
    private static final List<OdrMsg> odr2Received = new ArrayList<OdrMsg>();
    private static GroupManager odr2;
    private static GroupName odrCluster;
    private static HAGroup odr2Group;
    /**
     * Counts across all tests, so every Call-ID is new and never meets decisions stored for an
     * earlier call.
     */
    private static int calls = 0;

    static {
        // Set in the static initializer, which runs before @BeforeClass boots odr1.
        System.setProperty("SIP.MaxUdpRetransmissionSpanInMs", "1500");
        System.setProperty("SIP.MaxOldOdrClusterViewLifetimeInMs", "100");
    }

    @BeforeClass
    public static void twoOdrs() throws Exception {
        OdrTestHost.boot();
        Map<String, String> props = new HashMap<String, String>();
        props.put("ODR_CLUSTER", "ODR_CLUSTER");
        props.put("policy", "DefaultNoQuorumOneOfNPolicy");
        // A core stack in odr1's cell and node that joins the group as odr2.
        odr2 = new CoreStack("odrCell", "odrNode", "odr2").getGroupManager();
        odrCluster = odr2.createGroupName(props);
        joinOdr2();
    }

    private static void joinOdr2() throws Exception {
        final CFEndPoint udp = new CFEndPoint("UDP_SIP_PROXY_CHAIN", InetAddress.getByName("127.0.0.1"), 5080, "sipu", false, false);
        odr2Group = odr2.joinGroup(odrCluster, new HashMap(), new HAGroupCallback() {
            public void membershipChanged(GroupName name, GroupMemberId[] members) {
                try {
                    for (GroupMemberId m : members)
                        if (!m.getServerName().equals(ODR2))
                            odr2Group.sendMessage(MsgQoS.NORMAL, m, OdrMsg.msgToByteArray(new OdrMsg("AddEndPoints", new CFEndPoint[] { udp })));
                } catch (Exception e) {
                    // The callback cannot throw checked exceptions, so failures are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }

            public void onMessage(GroupMemberId sender, byte[] message) {
                try {
                    synchronized (odr2Received) {
                        odr2Received.add(OdrMsg.byteArrayToMsg(message));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // The tests use only membership and messages, so odr2 always reports alive and ignores
            // activation.
            public boolean isAlive(GroupName name) { return true; }
            public void memberMayActivate(GroupName name) { }
            public void memberMayActivateCancelled(GroupName name) { }
            public void memberIsActivated(GroupName name, AsynchOperationComplete aoc, Object attachment) { }
            public void memberDeactivate(GroupName name, AsynchOperationComplete aoc, Object attachment) { }
        });
        // joinOdr2 returns only when odr1 shows a single view with both ODRs, so a rejoin in a
        // finally block leaves the group as the tests expect.
        awaitViews(1, 2);
    }

    /** Waits until odr1 has the number of views, the last with that many ODRs (superseded views expire). */
    private static OdrClusterView[] awaitViews(int views, int odrs) throws Exception {
        // Waits first for pending group messages to be delivered. It then polls every 50 ms for up
        // to 8 s and fails with the last views it saw.
        assertTrue(GroupManager.awaitDelivery(5000));
        OdrClusterView[] v = OdrClusterViewMgr.getInstance().getOdrClusterViews();
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            v = OdrClusterViewMgr.getInstance().getOdrClusterViews();
            // Counting views also waits for superseded views to expire. After a leave, (2, 1)
            // expects the old two-ODR view plus the new one-ODR view.
            if (v.length == views && v[v.length - 1].odrs.length == odrs) return v;
        }
        throw new AssertionError(views + " view(s) of " + odrs + " expected: " + java.util.Arrays.toString(v));
    }

    /** A Call-ID that belongs to the ODR at that index of [odr1, odr2]. */
    private static String callOf(int odr) {
        while (true) {
            String id = "view-" + (++calls) + "@client.example.com";
            // Tries successive ids until the hash lands on the wanted index. With two ODRs this
            // takes about two tries on average.
            if (Math.abs(id.hashCode()) % 2 == odr) return id;
        }
    }

    @Test
    public void theOdrsLearnEachOthersSipUdpEndPoints() throws Exception {
        OdrClusterView view = awaitViews(1, 2)[0];
        assertEquals(ODR1, view.odrs[0].getName());
        // odr1 comes first among the sorted names, and isMe marks the entry of the ODR that holds
        // the view.
        assertTrue(view.odrs[0].isMe);
        Odr other = view.odrs[1];
        assertEquals(ODR2, other.getName());
        assertEquals(5080, other.getSipuTargetDescriptor().getRemotePort());
        // The Via header that odr1 adds when it forwards to odr2.
        assertEquals("SIP/2.0/UDP 127.0.0.1:5080;branch=odr-forward", other.getViaHeader());
        synchronized (odr2Received) {
            // The last message odr2 received is odr1's own AddEndPoints, which carries odr1's UDP
            // chain on 5060.
            OdrMsg msg = odr2Received.get(odr2Received.size() - 1);
            assertEquals("AddEndPoints", msg.type);
            CFEndPoint ep = (CFEndPoint) msg.objects[0];
            assertEquals("UDP_SIP_PROXY_CHAIN", ep.getName());
            assertEquals(5060, ep.getPort());
        }
    }

    @Test
    public void aRequestOfTheOtherOdrsCallIsForwardedThereAndRestoredOnArrival() throws Exception {
        SipProxyServiceContext psc = Sip.invite(UDP, callOf(1));
        // FILTER_END means odr1 stops its own routing and sends the request to odr2's UDP end
        // point instead, with transport type 0.
        assertSame(SipFilterStatusCode.STATUS_FILTER_END, OdrTestHost.deliver(psc));
        OdrTargetDescriptor td = (OdrTargetDescriptor) psc.getTargetDescriptor();
        assertEquals(new InetSocketAddress("127.0.0.1", 5080), td.getRemoteAddress());
        assertEquals(0, td.getTransportType());
        SIPMessage msg = psc.getMessage();
        assertEquals(ODR1, msg.getHeaderAsString("WsOdrs"));
        // WsRaddr keeps the address that odr1 received the request from, so the owner of the call
        // can restore it.
        assertEquals("127.0.0.1:5070", msg.getHeaderAsString("WsRaddr"));

        // back from odr2: odr1 adds itself to the ODRs; the original sender stays
        psc = Sip.request(UDP, "INVITE", "sip:bob@sip.odrcell.example.com", callOf(1), "WsOdrs: " + ODR2, "WsRaddr: 127.0.0.2:5090");
        assertSame(SipFilterStatusCode.STATUS_FILTER_END, OdrTestHost.deliver(psc));
        assertEquals(ODR2 + "," + ODR1, psc.getMessage().getHeaderAsString("WsOdrs"));
        assertEquals("127.0.0.2:5090", psc.getMessage().getHeaderAsString("WsRaddr"));

        // a request of odr1's call forwarded by odr2 loses the headers and gets its sender back
        psc = Sip.request(UDP, "INVITE", "sip:bob@sip.odrcell.example.com", callOf(0), "WsOdrs: " + ODR2, "WsRaddr: 127.0.0.2:5090");
        assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(psc));
        assertNull(psc.getMessage().getHeaderAsString("WsOdrs"));
        assertNull(psc.getMessage().getHeaderAsString("WsRaddr"));
        assertEquals(new InetSocketAddress("127.0.0.2", 5090), psc.getMessage().getRemoteAddress());
        assertEquals("odrCell/sipCluster", ((XdEndPoint) psc.getTargetDescriptor()).getClusterPath());
    }

    @Test
    public void aRetransmissionKeepsItsDecisionsUntilTheyExpire() throws Exception {
        String call = callOf(0);
        long start = System.currentTimeMillis();
        SipProxyServiceContext first = Sip.invite(UDP, call);
        assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(first));
        XdEndPoint chosen = (XdEndPoint) first.getTargetDescriptor();
        // Decision slot 3 holds the path of the end point chosen for the call.
        assertEquals(chosen.getPath(), SipDecisionsMap.getInstance().getDecisions(call, false).getDecision(3));

        // an INVITE again within SIP.MinMillisBetweenInviteRetransmissions (200 ms, cell.xml) is dropped
        SipProxyServiceContext again = Sip.invite(UDP, call);
        StatusCodes status = OdrTestHost.deliver(again);
        // The drop is checked only if the second INVITE came within the 200 ms window, because a
        // slow run can exceed it.
        if (System.currentTimeMillis() - start < 200) {
            assertSame(SipFilterStatusCode.STATUS_FILTER_END, status);
            assertNull(again.getTargetDescriptor());
        }

        // later ones, and the other requests of the call, go where the first went, though WRR would move on
        Thread.sleep(250);
        for (String method : new String[] { "INVITE", "CANCEL", "BYE" }) {
            SipProxyServiceContext psc = Sip.request(UDP, method, "sip:bob@sip.odrcell.example.com", call);
            assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(psc));
            assertSame(chosen, psc.getTargetDescriptor());
        }

        // Decisions are kept 1500 ms and pruned every 1500 ms, so they can linger up to about 3 s.
        // 6 s leaves a margin.
        for (long end = System.currentTimeMillis() + 6000; SipDecisionsMap.getInstance().getDecisions(call, false) != null; Thread.sleep(50))
            assertTrue("decisions never expired", System.currentTimeMillis() < end);
    }

    @Test
    public void theCallsOfADepartedOdrAreKeptLocallyWhileTheOldViewLives() throws Exception {
        try {
            odr2Group.leave();
            OdrClusterView[] views = awaitViews(2, 1);
            // The old view still lists odr2, now marked as unreachable.
            assertTrue(views[0].odrs.length == 2 && !views[0].odrs[1].isReachable());
            SipProxyServiceContext psc = Sip.invite(UDP, callOf(1));
            assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(psc));
            assertEquals("odrCell/sipCluster", ((XdEndPoint) psc.getTargetDescriptor()).getClusterPath());
            // A call of odr2 is routed locally to sipCluster while the old view lives, and it
            // carries no forwarding header.
            assertNull(psc.getMessage().getHeaderAsString("WsRaddr"));
        } finally {
            joinOdr2();
        }
        // The rejoin sends odr2's end point again, so the two-ODR view has its UDP descriptor once
        // more.
        assertNotNull(awaitViews(1, 2)[0].odrs[1].getSipuTargetDescriptor());
    }

    @Test
    public void aStoppingOdrsCallStateIsTakenOverAndRoutesItsCalls() throws Exception {
        // This routed INVITE supplies a real end point path for the decisions sent in odr2's name.
        SipProxyServiceContext first = Sip.invite(UDP, callOf(0));
        assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(first));
        XdEndPoint chosen = (XdEndPoint) first.getTargetDescriptor();

        // odr2's chain stops: it broadcasts the decisions of its call, then leaves
        String call = callOf(1);
        SipDecisions decisions = new SipDecisions();
        decisions.setId(call);
        decisions.setDecision(3, chosen.getPath());
        SipDecisionsMapState state = new SipDecisionsMapState(new ArrayList(Arrays.asList(decisions)));
        state.setServerName(ODR2);
        // Sent without a member, so the call state goes to the whole group before odr2 leaves.
        odr2Group.sendMessage(MsgQoS.NORMAL, OdrMsg.msgToByteArray(new OdrMsg("CallState", new Object[] { state })));
        try {
            odr2Group.leave();
            awaitViews(2, 1);
            // odr1 now holds odr2's decision under that Call-ID.
            assertEquals(chosen.getPath(), SipDecisionsMap.getInstance().getDecisions(call, false).getDecision(3));
            for (String method : new String[] { "INVITE", "BYE" }) {
                SipProxyServiceContext psc = Sip.request(UDP, method, "sip:bob@sip.odrcell.example.com", call);
                assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(psc));
                assertSame("by odr2's decisions, though WRR would move on", chosen, psc.getTargetDescriptor());
            }
        } finally {
            joinOdr2();
        }
    }
}
