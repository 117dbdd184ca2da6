/*
 * Looks up the single SIPServerQuiesce MBean once, then drives quiesceServer and cancelQuiesce
 * through invoke. Outcomes are read from the ODC maintenance mode and server state, the RouteMgr
 * Server, and the ports SIP INVITEs are routed to. Phase one is ended by
 * SIPServerQuiescer.reportActiveSessions or by its time running out. One test also calls
 * ServerQuiesceService.initialize directly under changed system properties.
 */
package com.ibm.ws.odr.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ws.exception.ComponentDisabledException;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.ServerQuiesceService;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.ws.odr.route.Server;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.xd.appeditionmgr.SIPServerQuiescer;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;

import java.lang.management.ManagementFactory;
import java.util.Set;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SIPServerQuiesce MBean that ServerQuiesceService activates on odr1 of the sample cell, invoked through the
 * platform MBean server. No ObjectGrid container MBean is registered, so phase one ends as soon as the quiescer hears
 * the server has no SIP sessions, or when its time is up. Each test ends with no quiesce in progress.
 */
public class ServerQuiesceTest {
    private static final String CELL = OdrTestHost.CELL;
    /**
     * Parameter type lists for invoke: node, server, phase-one length in milliseconds and a stop
     * flag for quiesceServer; node and server for cancelQuiesce.
     */
    private static final String[] QUIESCE = { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String" };
    private static final String[] CANCEL = { "java.lang.String", "java.lang.String" };
    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    /**
     * Set once by boot from the single registered MBean.
     */
    private static ObjectName quiesce;

    @BeforeClass
    public static void boot() throws Exception {
        OdrTestHost.boot(); // ServerQuiesceService.initialize as the runtime calls it
        Set<ObjectName> names = mbs.queryNames(new ObjectName("WebSphere:type=SIPServerQuiesce,*"), null);
        assertEquals(1, names.size());
        quiesce = names.iterator().next();
        assertEquals("odr1", quiesce.getKeyProperty("process"));
    }

    @Test
    public void quiesceKeepsOnlyAffinityTrafficThenStopsTheServerWhenItHasNoSessions() throws Exception {
        // Registers sip1 as server1's logical name, so a request URI whose ibmsid starts with sip1
        // has affinity to server1.
        ClusterManagementFactory.getClusterManagement().addAttribute(
            IdentityMapping.getClusterMemberIdentity(CELL, "node1", "server1"), "sip1");
        Server server1 = RouteMgr.getInstance().getServer(CELL + "/node1/server1");
        String before = invites(4);
        // Splitting with limit -1 keeps the trailing empty piece, so pieces minus one counts
        // occurrences: "5061 5062 5061 5062" gives three pieces, meaning two calls went to 5061.
        assertEquals("round robin over both: " + before, 2, before.split("5061", -1).length - 1);

        // Quiesce server1 with a 60 second phase one, stopping the server when it ends.
        assertTrue(quiesceServer("node1", "server1", "60000", "true"));
        assertEquals("affinity", mode("node1", "server1"));
        assertEquals("affinity", server1.getMaintenanceMode());
        assertTrue(server1.isSelectableForAffinity());
        assertEquals("new calls go to server2 only", "5062 5062 5062", invites(3));
        assertEquals("a call with affinity to sip1 still reaches server1", "5061", invite("sip:bob@odrcell.example.com;ibmsid=sip1_7"));

        // While server1's quiesce runs, a second one is refused and server2 keeps mode "false".
        assertFalse("one quiesce at a time", quiesceServer("node2", "server2", "60000", "true"));
        assertEquals("false", mode("node2", "server2"));
        // Two sessions still open, so phase one goes on and the server stays STARTED.
        SIPServerQuiescer.reportActiveSessions(CELL, "node1", "server1", 2);
        assertEquals("sessions left: phase one goes on", "STARTED", server("node1", "server1").getProperty(OdrUtil.odc.serverState));

        // A report of zero sessions ends phase one, and with stop set the server is STOPPED.
        SIPServerQuiescer.reportActiveSessions(CELL, "node1", "server1", 0);
        assertEquals("STOPPED", server("node1", "server1").getProperty(OdrUtil.odc.serverState));
        assertEquals("5062 5062", invites(2));
        // The lines are built directly, so the success check in invite(String) is skipped for this
        // call.
        SipProxyServiceContext affine = OdrTestHost.sip(0, false, invite("sip:bob@odrcell.example.com;ibmsid=sip1_8", 99));
        assertEquals("no endpoint left for sip1: dropped", SipFilterStatusCode.STATUS_FILTER_END, OdrTestHost.deliver(affine));
        assertNull(affine.getSipTargetDescriptor());

        // Once phase one is over, cancel returns false and the affinity mode stays.
        assertFalse("phase one is over", cancelQuiesce("node1", "server1"));
        assertEquals("affinity", mode("node1", "server1"));
    }

    @Test
    public void cancelWithinPhaseOneRestoresTheModeAfterItIsRefused() throws Exception {
        Server tomcat = RouteMgr.getInstance().getServer(CELL + "/webNode/tomcat1");
        // Cancelling with no quiesce in progress returns false.
        assertFalse("nothing to cancel", cancelQuiesce("webNode", "tomcat1"));

        assertTrue(quiesceServer("webNode", "tomcat1", "60000", "true"));
        assertEquals("affinity", tomcat.getMaintenanceMode());
        // Cancelling inside phase one puts the ODC mode and the Server's mode back to "false",
        // keeps it selectable for affinity and restores weight 1.
        assertTrue(cancelQuiesce("webNode", "tomcat1"));
        assertEquals("false", mode("webNode", "tomcat1"));
        assertEquals("false", tomcat.getMaintenanceMode());
        assertTrue(tomcat.isSelectableForAffinity());
        assertEquals("its weight is published again", 1, tomcat.getWeight());

        // without stop: phase one ends, the server stays up in affinity mode and can no longer be cancelled
        assertTrue("the cancelled quiesce is no longer in progress", quiesceServer("webNode", "tomcat1", "60000", "false"));
        // With stop false, ending phase one leaves the server STARTED and in affinity mode.
        SIPServerQuiescer.reportActiveSessions(CELL, "webNode", "tomcat1", 0);
        assertEquals("STARTED", server("webNode", "tomcat1").getProperty(OdrUtil.odc.serverState));
        assertFalse(cancelQuiesce("webNode", "tomcat1"));
        assertEquals("affinity", mode("webNode", "tomcat1"));
    }

    @Test
    public void phaseOneEndsWhenItsTimeIsUpThoughSessionsRemain() throws Exception {
        // A 300 ms phase one with sessions never reported ends on its own; the loop polls every 20
        // ms and fails if the server is not STOPPED within 5 seconds.
        assertTrue(quiesceServer("webNode", "apache1", "300", "true"));
        assertEquals("affinity", mode("webNode", "apache1"));
        long end = System.currentTimeMillis() + 5000;
        while (!"STOPPED".equals(server("webNode", "apache1").getProperty(OdrUtil.odc.serverState))) {
            assertTrue("not stopped at the end of phase one", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertFalse(cancelQuiesce("webNode", "apache1"));
        assertEquals("affinity", mode("webNode", "apache1"));
    }

    @Test
    public void aFailedQuiesceLeavesNoneInProgress() throws Exception {
        // The quiesce of an unknown server fails, and the next line shows it leaves nothing in
        // progress to block another.
        assertFalse("no such server", quiesceServer("webNode", "nosuch", "60000", "true"));
        assertTrue(quiesceServer("webNode", "tomcat1", "60000", "false"));
        assertTrue(cancelQuiesce("webNode", "tomcat1"));
    }

    @Test
    public void anEarlierServersLastSessionLeavesPhaseOneRunning() throws Exception {
        assertTrue(quiesceServer("webNode", "apache1", "60000", "false"));
        // The cancel succeeds, but apache1's quiescer is still waiting for a session report.
        assertTrue(cancelQuiesce("webNode", "apache1")); // its quiescer still waits for apache1's sessions
        assertTrue(quiesceServer("webNode", "tomcat1", "60000", "false"));
        // A zero-session report for apache1 must not end tomcat1's phase one, so the cancel below
        // still succeeds.
        SIPServerQuiescer.reportActiveSessions(CELL, "webNode", "apache1", 0);
        assertTrue("tomcat1 is still in phase one", cancelQuiesce("webNode", "tomcat1"));
    }

    @Test
    public void initializeIsRefusedWithoutXdOrOutsideAManagedProcess() throws Exception {
        refused("was.xd.enabled", "false", "XD disabled");
        refused("was.process.type", "UnManagedProcess", "not a managed process");
        // A refused initialize leaves the MBean registered by boot and adds none.
        assertEquals("the activated MBean is kept", 1,
            mbs.queryNames(new ObjectName("WebSphere:type=SIPServerQuiesce,*"), null).size());
    }

    // *** helpers ***

    private static boolean quiesceServer(String node, String server, String phaseOneMs, String stop) throws Exception {
        // invoke returns an Object, which is cast to Boolean and unboxed.
        return (Boolean) mbs.invoke(quiesce, "quiesceServer", new Object[] { node, server, phaseOneMs, stop }, QUIESCE);
    }

    private static boolean cancelQuiesce(String node, String server) throws Exception {
        return (Boolean) mbs.invoke(quiesce, "cancelQuiesce", new Object[] { node, server }, CANCEL);
    }

    private static ODCNode server(String node, String server) {
        return TargetTree.getTree().getRoot().getChild(OdrUtil.odc.cell, CELL).getChild(OdrUtil.odc.node, node)
            .getChild(OdrUtil.odc.server, server);
    }

    private static Object mode(String node, String server) {
        return server(node, server).getProperty(OdrUtil.odc.serverMaintenanceMode);
    }

    private static void refused(String setting, String value, String reason) throws Exception {
        // The property is set for one initialize call and restored in finally, whether the call
        // throws or not.
        String saved = System.getProperty(setting);
        System.setProperty(setting, value);
        try {
            // Expected to throw ComponentDisabledException with the given message; the message is
            // compared exactly.
            new ServerQuiesceService().initialize(null);
            fail("initialized with " + setting + "=" + value);
        } catch (ComponentDisabledException expected) {
            assertEquals(reason, expected.getMessage());
        } finally {
            System.setProperty(setting, saved);
        }
    }

    /**
     * Shared by all tests and incremented before each call, so each INVITE gets its own branch,
     * tag and Call-ID.
     */
    private static int call = 0;

    // new calls to bob over UDP: the SIP port of each target
    private static String invites(int n) throws Exception {
        StringBuilder ports = new StringBuilder();
        // Ports are joined by single spaces in call order, for example "5062 5062 5062".
        for (int i = 0; i < n; i++) ports.append(i == 0 ? "" : " ").append(invite("sip:bob@odrcell.example.com"));
        return ports.toString();
    }

    private static String invite(String uri) throws Exception {
        SipProxyServiceContext psc = OdrTestHost.sip(0, false, invite(uri, ++call));
        // The success check comes first, so the target descriptor read next is expected to be set.
        assertEquals(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(psc));
        return String.valueOf(psc.getSipTargetDescriptor().getRemotePort());
    }

    private static String[] invite(String uri, int n) {
        // Nine header lines for a new UDP call from alice; n goes into the branch, the From tag
        // and the Call-ID.
        return new String[] { "INVITE " + uri + " SIP/2.0", "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK-" + n,
            "Max-Forwards: 70", "From: <sip:alice@client.example.com>;tag=" + n, "To: <sip:bob@odrcell.example.com>",
            "Call-ID: " + n + "@client.example.com", "CSeq: 1 INVITE", "Contact: <sip:alice@127.0.0.1:5070>",
            "Content-Length: 0" };
    }
}
