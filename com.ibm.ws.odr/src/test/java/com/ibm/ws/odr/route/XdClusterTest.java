/*
 * Drives target selection over sipCluster's two configured members the way a request does. Each
 * selection builds a new SIP INVITE context, sets a cluster on it and asks it for a target
 * descriptor. The counts per server are then compared with the split the algorithm should give.
 * Clusters come either from the routing rule's permit action or from a newly registered XdCluster
 * with a chosen algorithm. Tests change the members' weight, maintenance mode and maximum rate
 * through their ODC nodes. @After resets weight and maintenance mode, and the admission test
 * clears rates itself.
 */
package com.ibm.ws.odr.route;

import static org.junit.Assert.*;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.rule.RouteActionImpl;
import com.ibm.ws.odr.rule.RuleMgrImpl;
import com.ibm.ws.wsmm.proxy.SipCoreFilterOps;
import com.ibm.wsmm.rqm.ServerConcurrencyTracker;
import com.ibm.wsspi.http.channel.HttpConstants;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.*;

import java.util.*;

import org.junit.*;

/**
 * Load balancing over odr1's sipCluster (example/config: server1 and server2 of weight 2, SIP containers ready,
 * admission control AC5 as memoryOverloadController 5.5 says, bursts of 5): WRR, WLOR and failover.
 */
public class XdClusterTest {
    private static final XDODCHelper odc = XDODCHelper.getXdInstance();
    /**
     * RouteMgr's server paths, used as the keys of the maps that select returns.
     */
    private static final String S1 = "odrCell/node1/server1", S2 = "odrCell/node2/server2";
    private static OdrManager mgr;
    private static ODCNode cell, server1, server2;

    @BeforeClass
    public static void bootOdr1() throws Exception {
        OdrTestHost.boot();
        mgr = OdrManagerFactory.getManager();
        cell = TargetTree.getTree().getRoot().getChild(odc.cell, OdrTestHost.CELL);
        server1 = cell.getChild(odc.node, "node1").getChild(odc.server, "server1");
        server2 = cell.getChild(odc.node, "node2").getChild(odc.server, "server2");
    }

    @After
    public void restoreServers() throws Exception {
        for (ODCNode s : new ODCNode[] { server1, server2 }) {
            s.setProperty(odc.serverWeight, Integer.valueOf(2));
            s.setProperty(odc.serverMaintenanceMode, "false");
        }
    }

    @Test
    public void wrrSpreadsThePermittedClusterByWeightAndSkipsServersInMaintenance() throws Exception {
        XdServiceContextImpl ctx = ctx(1);
        // The cluster is reached as routing reaches it: the SIP rule manager's route action for
        // the context selects the permitted cluster.
        XdCluster cluster = ((RouteActionImpl) ((RuleMgrImpl) mgr.getSipInstance()).getRouteAction(ctx)).selectCluster(ctx);
        assertEquals("odrCell/sipCluster", cluster.getClusterPath());
        assertEquals("sip", cluster.getProtocol());

        server1.setProperty(odc.serverWeight, Integer.valueOf(3));
        // With weights 3 and 2, ten selections split 10×3/5 = 6 and 10×2/5 = 4.
        assertEquals(Map.of(S1, 6, S2, 4), select(cluster, 10));
        server1.setProperty(odc.serverMaintenanceMode, "break");
        // With server1 in maintenance, all four selections go to server2.
        assertEquals(Map.of(S2, 4), select(cluster, 4));
        server1.setProperty(odc.serverMaintenanceMode, "false");
        // server1 keeps the weight 3 it had before maintenance, so five selections split 3 and 2.
        assertEquals(Map.of(S1, 3, S2, 2), select(cluster, 5));
    }

    @Test
    public void failoverKeepsToTheFirstMemberWithWeight() throws Exception {
        XdCluster cluster = cluster("Failover");
        // The member order is read from the cluster, so the test does not depend on which server
        // comes first.
        String first = cluster.getMembers()[0].getServerPath(), second = cluster.getMembers()[1].getServerPath();
        assertEquals(Map.of(first, 3), select(cluster, 3));
        (first.equals(S1) ? server1 : server2).setProperty(odc.serverWeight, Integer.valueOf(0));
        assertEquals(Map.of(second, 3), select(cluster, 3));
    }

    @Test
    public void wlorSendsToTheLeastLoadedMemberForItsWeight() throws Exception {
        XdCluster cluster = cluster("WLOR");
        // the trackers the SIP proxy counts each server's outstanding requests on
        ServerConcurrencyTracker load1 = SipCoreFilterOps.getInstance().getServerConcurrencyTracker("odrCell", "sipCluster", "node1", "server1", null);
        ServerConcurrencyTracker load2 = SipCoreFilterOps.getInstance().getServerConcurrencyTracker("odrCell", "sipCluster", "node2", "server2", null);
        for (int i = 0; i < 3; i++) load1.requestStarted();
        // Load per weight is 3/2 on server1 against 0/2 on server2, so both selections go to
        // server2.
        assertEquals(Map.of(S2, 2), select(cluster, 2));
        for (int i = 0; i < 5; i++) load2.requestStarted();
        // 3/2 = 1.5 is less than 5/2 = 2.5, so server1 now takes both.
        assertEquals("3/2 against 5/2", Map.of(S1, 2), select(cluster, 2));
        server1.setProperty(odc.serverWeight, Integer.valueOf(1));
        // Weight 1 raises server1 to 3/1 = 3, which is above 2.5.
        assertEquals("3/1 against 5/2", Map.of(S2, 2), select(cluster, 2));
    }

    @Test
    public void admissionControlSkipsAServerOverItsRateAndRejectsWhenNoneAdmits() throws Exception {
        List<XdServiceContext> overloads = new ArrayList<XdServiceContext>();
        // Collects every context that is reported as a memory overload.
        XdMemoryOverloadListener listener = overloads::add;
        mgr.addMemoryOverloadListener(listener);
        try {
            XdCluster wrr = cluster("WRR");
            server1.setProperty(odc.serverMaxRate, Float.valueOf(0.001F)); // one request per 1000 s after its burst
            // server1 is admitted for its burst of 5 and is then skipped, so server2 gets the
            // other 15 of the 20.
            assertEquals("its burst, then server2 only", Map.of(S1, 5, S2, 15), select(wrr, 20));
            // server1 stays over its rate, so Failover and WLOR also pick server2 only.
            assertEquals(Map.of(S2, 3), select(cluster("Failover"), 3));
            assertEquals(Map.of(S2, 3), select(cluster("WLOR"), 3));

            server2.setProperty(odc.serverMaxRate, Float.valueOf(0.001F));
            // These five selections use up server2's burst, so the next selection finds no server
            // that admits it.
            select(wrr, 5);
            XdServiceContextImpl ctx = ctx(1);
            assertNull(select(wrr, ctx));
            assertEquals("server.xml's sip.overload.error", 480, ((StatusCodes) ctx.getError()).getOrdinal());
            assertSame(ReasonCode.MEMORY_OVERLOAD, ctx.getReasonCode());
            // The first entry of the list is this context, so the earlier skips, when another
            // server still admitted the request, were not reported as overloads.
            assertSame(ctx, overloads.get(0));
            ctx = ctx(1);
            assertNull("WLOR too", select(cluster("WLOR"), ctx));
            assertSame(ReasonCode.MEMORY_OVERLOAD, ctx.getReasonCode());
            // Over UDP the rule permits a different cluster, and rejection takes that cluster's
            // status, 486, instead of 480.
            ctx = ctx(0); // over UDP the rule permits the sipu cluster: sipu.overload.error
            ((RouteActionImpl) ((RuleMgrImpl) mgr.getSipInstance()).getRouteAction(ctx)).selectCluster(ctx);
            assertNull(ctx.selectTargetDescriptor());
            assertEquals(486, ((StatusCodes) ctx.getError()).getOrdinal());

            server1.setProperty(odc.serverMaxRate, null); // no rate published: admission control off
            // Both selections go to server1 because server2 is still over its rate.
            assertEquals(Map.of(S1, 2), select(wrr, 2));
        } finally {
            mgr.removeMemoryOverloadListener(listener);
            // Rates are cleared here because @After resets only weight and maintenance mode.
            server1.setProperty(odc.serverMaxRate, null);
            server2.setProperty(odc.serverMaxRate, null);
        }
    }

    @Test
    public void noServerSelectable() throws Exception {
        server1.setProperty(odc.serverWeight, Integer.valueOf(0));
        server2.setProperty(odc.serverMaintenanceMode, "break");
        // Weight 0 on server1 and maintenance on server2 leave no member selectable. Every
        // algorithm then returns null, and the context carries STATUS_UNAVAILABLE and
        // NO_SERVERS_AVAILABLE.
        for (String algorithm : new String[] { "WRR", "WLOR", "Failover" }) {
            XdServiceContextImpl ctx = ctx(1);
            assertNull(algorithm, select(cluster(algorithm), ctx));
            assertSame(HttpConstants.STATUS_UNAVAILABLE, ctx.getError());
            assertSame(ReasonCode.NO_SERVERS_AVAILABLE, ctx.getReasonCode());
        }
    }

    // the sip members of sipCluster under the algorithm, registered so that RouteMgr keeps its membership
    private static XdCluster cluster(String algorithm) throws Exception {
        // The expression keeps sip members of sipCluster that are not in maintenance.
        String expr = "(protocol = 'sip') AND (serverMaintenanceMode = 'false') AND (cluster = 'odrCell/sipCluster')";
        return RouteMgr.getInstance().registerXdCluster(new XdCluster("sip", Languages.XD_CLUSTER_DEFINITION.createBooleanExpression(expr),
            algorithm, cell.getChild(odc.cluster, "sipCluster"), ProtocolSuite.SIP));
    }

    // the context of an INVITE over transport 0 UDP or 1 TCP
    private static XdServiceContextImpl ctx(int transport) throws Exception {
        return (XdServiceContextImpl) mgr.getXdServiceContext(OdrTestHost.sip(transport, false, "INVITE sip:bob@sip.odrcell.example.com SIP/2.0",
            "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK-7", "From: <sip:alice@client.example.com>;tag=7",
            "To: <sip:bob@sip.odrcell.example.com>", "Call-ID: 7@client.example.com", "CSeq: 1 INVITE", "Content-Length: 0"));
    }

    private static XdEndPoint select(XdCluster cluster, XdServiceContextImpl ctx) throws Exception {
        // Setting the cluster on the context skips rule matching, so the selection uses this
        // cluster's algorithm only.
        ctx.setXdCluster(cluster);
        return (XdEndPoint) ctx.selectTargetDescriptor();
    }

    // how many of n requests, each in its own context, went to each server
    private static Map<String, Integer> select(XdCluster cluster, int n) throws Exception {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (int i = 0; i < n; i++) {
            XdEndPoint ep = select(cluster, ctx(1));
            // A null selection counts for no server, so the totals can fall short of n.
            if (ep != null) result.merge(ep.getServerPath(), 1, Integer::sum);
        }
        return result;
    }
}
