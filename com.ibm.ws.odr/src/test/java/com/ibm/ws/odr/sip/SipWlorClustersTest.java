/*
 * Edits a copy of the sample so that server2 leaves sipCluster for a new sipCluster2, and the SIP
 * routing rule turns from WRR over one cluster into WLOR over both. It then sends six TCP INVITEs
 * that are never answered and counts the cluster each is forwarded to. The counts must come out
 * even.
 */
package com.ibm.ws.odr.sip;

import static com.ibm.ws.odr.sip.Sip.TCP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.route.XdEndPoint;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A WLOR routing rule over two SIP clusters (a copy of the sample: sipCluster of server1, sipCluster2 of server2)
 * weighs each cluster by the requests outstanding at its members, which the proxy counts as it forwards them.
 */
public class SipWlorClustersTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void invitesWithoutResponsesSpreadOverBothClusters() throws Exception {
        File copy = OdrTestHost.copySample(tmp.getRoot());
        String cell = "cells/odrCell/";
        // The same member element is cut from sipCluster, by replacing it with empty text, and
        // used as the only member of sipCluster2.
        String server2 = "<members memberName=\"server2\" nodeName=\"node2\" weight=\"2\"/>";
        OdrTestHost.write(copy, cell + "clusters/sipCluster/cluster.xml", server2, "");
        OdrTestHost.write(copy, cell + "clusters/sipCluster2/cluster.xml",
            "<ServerCluster name=\"sipCluster2\">" + server2 + "</ServerCluster>", null);
        OdrTestHost.write(copy, cell + "nodes/odrNode/servers/odr1/rules/routing_SIP_serverRequest/rules.xml",
            "permit:WRR:cluster=odrCell/sipCluster\"", "permit:WLOR:cluster=odrCell/sipCluster,cluster=odrCell/sipCluster2\"");
        OdrTestHost.boot(copy);

        int[] perCluster = new int[2];
        // With no responses the outstanding counts only grow, so each forward makes its cluster
        // look busier, and six INVITEs must split three to three.
        for (int i = 0; i < 6; i++) {
            SipProxyServiceContext psc = Sip.invite(TCP, "wlor-" + i + "@client.example.com");
            assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(psc));
            // The cluster path of the chosen end point picks the counter: index 0 for sipCluster,
            // 1 for any other.
            perCluster[((XdEndPoint) psc.getTargetDescriptor()).getClusterPath().equals("odrCell/sipCluster") ? 0 : 1]++;
        }
        assertEquals(3, perCluster[0]);
        assertEquals(3, perCluster[1]);
    }
}
