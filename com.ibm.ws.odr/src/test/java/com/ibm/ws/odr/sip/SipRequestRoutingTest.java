package com.ibm.ws.odr.sip;

import static com.ibm.ws.odr.sip.Sip.TCP;
import static com.ibm.ws.odr.sip.Sip.UDP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.route.XdEndPoint;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.ReasonCode;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SIP requests through the SIP filters OdrService registered, routed by odr1's SIP rules of the sample
 * configuration (default permit:WRR:cluster=odrCell/sipCluster; user 'blocked' 403, PUBLISH 501, host
 * old.example.com redirected) to server1 (SIP port 5061) or server2 (5062), both of weight 2.
 */
public class SipRequestRoutingTest {
    /**
     * Unique Call-IDs keep requests from being taken as retransmissions or matched to earlier
     * decisions.
     */
    private static int calls = 0;

    @BeforeClass
    public static void boot() throws Exception {
        // Registering lsrv1 for server1 lets ibmsid=lsrv1_N route to port 5061.
        OdrTestHost.boot();
        // the SIP container of server1 publishes its logical name through the cluster service
        ClusterManagementFactory.getClusterManagement().addAttribute(
            IdentityMapping.getClusterMemberIdentity("odrCell", "node1", "server1"), "lsrv1");
    }

    private static String callId() {
        return "routing-" + (++calls) + "@client.example.com";
    }

    /** The member the request went to: its SIP port, after checking the end point is of the cluster and transport. */
    private static int routed(SipProxyServiceContext psc, int transport) throws Exception {
        assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(psc));
        XdEndPoint ep = (XdEndPoint) psc.getTargetDescriptor();
        assertEquals("odrCell/sipCluster", ep.getClusterPath());
        assertEquals(transport, ep.getTransportType());
        // UDP end points use the protocol sipu, TCP end points use sip.
        assertEquals(transport == UDP ? "sipu" : "sip", ep.getProtocol());
        return ep.getRemotePort();
    }

    private static void assertDropped(SipProxyServiceContext psc) throws Exception {
        assertSame(SipFilterStatusCode.STATUS_FILTER_END, OdrTestHost.deliver(psc));
        assertNull(psc.getTargetDescriptor());
    }

    @Test
    public void requestsOverTcpAndUdpGoToTheMembersOfThePermittedClusterByWeight() throws Exception {
        for (int transport : new int[] { TCP, UDP }) {
            int server1 = 0, server2 = 0;
            // 8 is a multiple of the total weight of 4, so each member gets exactly 4 whatever
            // position WRR was left at by earlier requests.
            for (int i = 0; i < 8; i++) {
                int port = routed(Sip.invite(transport, callId()), transport);
                if (port == 5061) server1++;
                else if (port == 5062) server2++;
            }
            assertEquals("equal weights, equal shares", 4, server1);
            assertEquals(4, server2);
        }
    }

    @Test
    public void aLogicalServerNameGivesAffinityAnUnknownOneIsRefused() throws Exception {
        for (int transport : new int[] { TCP, UDP }) {
            // Only the part before the underscore names the server, so lsrv1_0, lsrv1_1 and
            // lsrv1_2 all go to server1.
            for (int i = 0; i < 3; i++)
                assertEquals(5061, routed(Sip.request(transport, "INVITE", "sip:bob@sip.odrcell.example.com;ibmsid=lsrv1_" + i, callId()), transport));
            // an ACK that has affinity is routed like any request of the dialog
            assertEquals(5061, routed(Sip.request(transport, "ACK", "sip:bob@127.0.0.1;ibmsid=lsrv1_7", callId()), transport));
        }
        // An unknown logical name is answered with 503 over TCP.
        SipProxyServiceContext tcp = Sip.request(TCP, "INVITE", "sip:bob@sip.odrcell.example.com;ibmsid=nosuch_1", callId());
        assertEquals(503, OdrTestHost.deliver(tcp).getOrdinal());
        assertNull(tcp.getTargetDescriptor());
        // over UDP the request is dropped instead
        assertDropped(Sip.request(UDP, "INVITE", "sip:bob@sip.odrcell.example.com;ibmsid=nosuch_1", callId()));
    }

    @Test
    public void aLogicalNameWithoutTheUnderscoreOfItsIdGivesNoAffinity() throws Exception {
        // With no underscore there is no affinity, so WRR may pick either member.
        for (String name : new String[] { "ibmsid=lsrv1", "ibmappid=app1" }) {
            int port = routed(Sip.request(TCP, "INVITE", "sip:bob@sip.odrcell.example.com;" + name, callId()), TCP);
            assertTrue(name, port == 5061 || port == 5062);
        }
    }

    @Test
    public void anAckWithoutAffinityIsDropped() throws Exception {
        // An ACK that has no affinity is dropped on both transports.
        assertDropped(Sip.request(TCP, "ACK", "sip:bob@sip.odrcell.example.com", callId()));
        assertDropped(Sip.request(UDP, "ACK", "sip:bob@sip.odrcell.example.com", callId()));
    }

    @Test
    public void rejectRulesAnswerTheirStatusARedirectRuleGivesTheUrl() throws Exception {
        for (int transport : new int[] { TCP, UDP }) {
            SipProxyServiceContext blocked = Sip.request(transport, "INVITE", "sip:blocked@sip.odrcell.example.com", callId());
            assertEquals(403, OdrTestHost.deliver(blocked).getOrdinal());
            assertNull(blocked.getTargetDescriptor());
            assertEquals(501, OdrTestHost.deliver(Sip.request(transport, "PUBLISH", "sip:bob@sip.odrcell.example.com", callId())).getOrdinal());
            // the rules go by priority: 'blocked' is refused before its method is looked at
            assertEquals(403, OdrTestHost.deliver(Sip.request(transport, "PUBLISH", "sip:blocked@old.example.com", callId())).getOrdinal());

            SipProxyServiceContext moved = Sip.request(transport, "INVITE", "sip:bob@old.example.com", callId());
            assertSame("the proxy answers with the redirect", SipFilterStatusCode.STATUS_FILTER_END, OdrTestHost.deliver(moved));
            assertEquals("sip:new.example.com", moved.getAttribute("redirect.url"));
            assertNull(moved.getTargetDescriptor());
        }
    }

    @Test
    public void whenNoMemberAdmitsTheOverloadStatusOfTheTransportComesBack() throws Exception {
        XDODCHelper odc = XDODCHelper.getXdInstance();
        ODCNode cell = TargetTree.getTree().getRoot().getChild(odc.cell, "odrCell");
        ODCNode[] servers = { cell.getChild(odc.node, "node1").getChild(odc.server, "server1"),
            cell.getChild(odc.node, "node2").getChild(odc.server, "server2") };
        try {
            // the servers publish a maximum rate of 0 requests/s: admission control (type 5 of cell.xml) admits none
            for (ODCNode server : servers) server.setProperty(odc.serverMaxRate, Float.valueOf(0f));
            // Both servers publish a maximum rate of 0 requests/s. The finally block resets it to
            // null so later requests are admitted again.
            SipProxyServiceContext tcp = Sip.invite(TCP, callId());
            assertEquals("sip.overload.error of server.xml", 480, OdrTestHost.deliver(tcp).getOrdinal());
            assertSame(ReasonCode.MEMORY_OVERLOAD, Sip.ctx(tcp).getReasonCode());
            SipProxyServiceContext udp = Sip.invite(UDP, callId());
            // Over UDP the overload status is 486, not TCP's 480.
            assertEquals("sipu.overload.error", 486, OdrTestHost.deliver(udp).getOrdinal());
            assertSame(ReasonCode.MEMORY_OVERLOAD, Sip.ctx(udp).getReasonCode());
            // affinity skips admission control
            routed(Sip.request(TCP, "INVITE", "sip:bob@sip.odrcell.example.com;ibmsid=lsrv1_9", callId()), TCP);
        } finally {
            for (ODCNode server : servers) server.setProperty(odc.serverMaxRate, null);
        }
        // After the reset, requests are admitted again.
        int port = routed(Sip.invite(TCP, callId()), TCP);
        assertTrue(port == 5061 || port == 5062);
    }
}
