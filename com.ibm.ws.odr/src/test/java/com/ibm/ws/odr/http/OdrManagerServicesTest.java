/*
 * Boots the test host and fetches the OdrManager once, then checks the services it gives the host.
 * These are debug groups, overload codes, the cluster definition language, logical to physical
 * server names, and HTTP and SIP admission stats. The stats test drives four HTTP requests through
 * the request filters and target selector and two SIP INVITEs through OdrTestHost.deliver, then
 * reads each server's counts.
 */
package com.ibm.ws.odr.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.route.Languages;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.ws.xd.dwlm.client.XDDWLMClientServiceContextImpl;
import com.ibm.ws.xd.dwlm.client.XDTargetSelectorImpl;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.ClusterService;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;
import com.ibm.wsspi.dwlm.client.DWLMClientFactory;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.odr.OdrManager;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.odr.XdServerStats;
import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The services OdrManager gives the host on odr1 of the sample cell - debug groups, logical to physical server
 * names (from the cluster framework's member attributes), SIP and HTTP server stats (the admission counts of the
 * requests routed), the overload status codes of odr1's server.xml and the cluster definition language.
 */
public class OdrManagerServicesTest {
    /**
     * Set once by boot and shared by every test in the class.
     */
    private static FilterManagerService fms;
    private static OdrManager mgr;

    @BeforeClass
    public static void boot() throws Exception {
        fms = OdrTestHost.boot();
        mgr = OdrManagerFactory.getManager();
    }

    @Test
    public void debugGroupsLanguageAndOverloadCodes() throws Exception {
        // Repeated lookups of one name return the same group object, and different names return
        // different groups.
        assertSame(mgr.getDebugGroup("ODR.http"), mgr.getDebugGroup("ODR.http"));
        assertNotSame(mgr.getDebugGroup("ODR.http"), mgr.getDebugGroup("ODR.sip"));
        assertEquals("ODR.sip", mgr.getDebugGroup("ODR.sip").getName());

        assertEquals(480, mgr.getSipOverloadErrorCode().getOrdinal());
        assertEquals(486, mgr.getSipuOverloadErrorCode().getOrdinal());
        assertEquals(429, mgr.getHttpOverloadErrorCode().getOrdinal());

        Language cdl = mgr.getClusterDefinitionLanguage();
        // The manager returns the shared Languages constant itself, not a new language object.
        assertSame(Languages.XD_CLUSTER_DEFINITION, cdl);
        assertEquals("XdClusterDefinition", cdl.getName());
        assertNotNull(cdl.getOperand("serverMaintenanceMode"));
        // The language parses an expression that combines its cluster and maintenance-mode
        // operands.
        assertNotNull(cdl.createBooleanExpression("cluster = 'sipCluster' AND nodeMaintenanceMode = 'false'"));
    }

    @Test
    public void logicalServerNamesFollowTheClusterFramework() throws Exception {
        ClusterService clusters = ClusterServiceFactory.getClusterService();
        Identity sipCluster = IdentityMapping.getClusterIdentityFromClusterName("odrCell", "sipCluster");
        Identity server1 = IdentityMapping.getClusterMemberIdentity("odrCell", "node1", "server1");
        // Registers the logical name as an attribute of server1's member identity, which is where
        // the manager's lookup finds it.
        ClusterManagementFactory.getClusterManagement().addAttribute(server1, "sipLogicalServer1");
        assertEquals("odrCell/node1/server1", mgr.mapLogicalToPhysicalServerName("sipLogicalServer1"));
        // An unknown logical name maps to null rather than throwing.
        assertNull(mgr.mapLogicalToPhysicalServerName("nobody"));

        // the member leaves its cluster: its logical names go; it comes back with its attributes
        clusters.removeClusterMember(sipCluster, server1);
        assertNull(mgr.mapLogicalToPhysicalServerName("sipLogicalServer1"));
        // The member is added back by node and server name, and its logical name maps again, so
        // the attribute outlasts the removal.
        clusters.addClusterMember(sipCluster, "node1", "server1");
        assertEquals("odrCell/node1/server1", mgr.mapLogicalToPhysicalServerName("sipLogicalServer1"));
    }

    @Test
    public void serverStatsCountTheRequestsRoutedToEachServer() throws Exception {
        XdServerStats http1 = mgr.getHttpServerStats("odrCell", "node1", "server1");
        XdServerStats http2 = mgr.getHttpServerStats("odrCell", "node2", "server2");
        // Reading a report resets the counts (asserted below), so these first reads clear whatever
        // earlier tests left.
        http1.getAdmissionRatio();
        http2.getAdmissionRatio();
        for (int i = 0; i < 4; i++) {
            // The URI differs per request, the client port is 50002, and the Host header is the
            // same for all four.
            HttpProxyServiceContext psc = new HttpProxyServiceContext(fms.getWsMapFactory(), "GET /shop/" + i
                + " HTTP/1.1\r\nHost: www.odrcell.example.com\r\n\r\n", "http", new InetSocketAddress("127.0.0.1", 50002),
                new InetSocketAddress("127.0.0.1", 8080), false);
            fms.doFilters(FilterPointName.REQUEST_RECEIVED, psc);
            ((XDTargetSelectorImpl) DWLMClientFactory.getDWLMClient().getTargetSelector())
                .selectTarget(new XDDWLMClientServiceContextImpl(psc));
        }
        long[] r1 = http1.getAdmissionRatio();
        long[] r2 = http2.getAdmissionRatio();
        // Index 0 is the permitted count and index 1 the total: four requests split evenly by
        // weighted round robin give 2/2 on each server.
        assertEquals("4 permitted of 4, by weighted round robin 2 each", "2/2 2/2", r1[0] + "/" + r1[1] + " " + r2[0] + "/" + r2[1]);
        assertEquals("counts restart after each report", 0, http1.getAdmissionRatio()[1]);
        // An unknown cell, an unknown node, or a server name under the wrong node each give null
        // stats.
        assertNull(mgr.getHttpServerStats("otherCell", "node1", "server1"));
        assertNull(mgr.getHttpServerStats("odrCell", "node9", "server1"));
        assertNull(mgr.getHttpServerStats("odrCell", "node1", "server2"));

        XdServerStats sip1 = mgr.getSipServerStats("odrCell", "node1", "server1");
        XdServerStats sip2 = mgr.getSipServerStats("odrCell", "node2", "server2");
        // The SIP stats object for server1 is the RouteMgr's Server entry itself.
        assertSame(RouteMgr.getInstance().getServer("odrCell/node1/server1"), sip1);
        sip1.getAdmissionRatio();
        sip2.getAdmissionRatio();
        for (int i = 0; i < 2; i++) {
            // Branch, tag and Call-ID carry i, so each INVITE is a new call.
            SipProxyServiceContext psc = OdrTestHost.sip(0, false, "INVITE sip:bob@sip.odrcell.example.com SIP/2.0",
                "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK-j16-" + i, "Max-Forwards: 70",
                "From: <sip:alice@client.example.com>;tag=" + i, "To: <sip:bob@sip.odrcell.example.com>",
                "Call-ID: j16-" + i + "@client.example.com", "CSeq: 1 INVITE", "Contact: <sip:alice@127.0.0.1:5070>",
                "Content-Length: 0");
            OdrTestHost.deliver(psc);
            assertNotNull(psc.getTargetDescriptor());
        }
        r1 = sip1.getAdmissionRatio();
        r2 = sip2.getAdmissionRatio();
        // Only the sums over both servers are checked, since which server takes each call is not
        // asserted.
        assertEquals("2 SIP requests permitted", 2, r1[0] + r2[0]);
        assertEquals(2, r1[1] + r2[1]);
    }
}
