/*
 * Boots odr1 once and asserts the servers, clusters and end points that RouteMgr builds from the
 * ODC target tree and the cluster service. It then follows how each of these views changes after
 * later edits to server properties, transports, links and cluster membership. All tests share one
 * RouteMgr and one cell node. Servers added by addServer are removed after each test by their node
 * names, so every test starts from the configured servers. Cluster weights are asserted as sums of
 * member weights, so the expected numbers depend on which servers exist at that moment.
 */
package com.ibm.ws.odr.route;

import static org.junit.Assert.*;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrTestHost;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.cluster.*;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;

import java.net.InetAddress;
import java.util.*;

import org.junit.*;

/** RouteMgr's view of odr1's cell (example/config) from the ODC and the cluster service, followed as they change. */
public class RouteMgrTest {
    private static final XDODCHelper odc = XDODCHelper.getXdInstance();
    private static final int SIP = 1; // the protocol index of SIP over TCP
    private static RouteMgr rm;
    private static ODCNode cell;

    @BeforeClass
    public static void bootOdr1() throws Exception {
        OdrTestHost.boot();
        rm = RouteMgr.getInstance();
        // Tests add nodes under this cell node and link them to its sipCluster child, so it is
        // looked up once and reused.
        cell = TargetTree.getTree().getRoot().getChild(odc.cell, OdrTestHost.CELL);
    }

    // the servers a test added leave the cell, as the host removes them
    @After
    public void removeAddedServers() throws Exception {
        for (ODCNode node : cell.getNodes(odc.node)) {
            // The pattern matches addServer's node names such as server3Node or server5Node, but
            // not node1, node2 or odrNode, so the configured servers survive.
            if (node.getName().matches("server\\dNode")) node.remove();
        }
    }

    @Test
    public void buildsServersClustersAndEndPointsOfTheCell() throws Exception {
        Server s1 = rm.getServer("odrCell/node1/server1");
        assertEquals("odrCell/sipCluster", s1.getClusterPath());
        assertEquals(2, s1.getWeight());
        assertTrue("SIP container ready in the cluster service", s1.isSelectableForLoadBalancing());
        XdEndPoint ep = s1.getXdEndPoint(SIP);
        assertEquals(5061, ep.getRemotePort());
        // assertSame shows that the address lookup returns the very instance the server holds.
        assertSame(ep, rm.getEndPoint2("127.0.0.1/5061/1"));
        // The three-argument lookup takes address, port and protocol index separately. Index 0 on
        // the same port resolves to the server's end point 0.
        assertSame(s1.getXdEndPoint(0), rm.getEndPoint("127.0.0.1", 5061, 0));

        // the permit rule's cluster for SIP over TCP holds the sip end points of sipCluster's members
        assertEquals(1, ep.getClusters().length);
        assertEquals(Set.of("odrCell/node1/server1", "odrCell/node2/server2"), servers(ep.getClusters()[0]));
        // 4 is server1's and server2's weight of 2 each, added together.
        assertEquals(4, ep.getClusters()[0].getWeight());

        // the ODR itself: in its own single-server cluster, without a SIP container
        assertEquals("odrCell/odrNode:odr1", rm.getServer("odrCell/odrNode/odr1").getClusterPath());
        assertFalse(rm.getServer("odrCell/odrNode/odr1").isSelectableForLoadBalancing());
    }

    @Test
    public void anAddedServerIsBalancedOnceItsSipContainerIsReady() throws Exception {
        // The cluster is taken before server3 exists, and the same object later lists server3.
        // This shows that RouteMgr updates the cluster in place.
        XdCluster sipCluster = rm.getServer("odrCell/node1/server1").getXdEndPoint(SIP).getClusters()[0];
        addServer("server3", 5063);
        Server s3 = rm.getServer("odrCell/server3Node/server3");
        assertSame(s3.getXdEndPoint(SIP), rm.getEndPoint2("127.0.0.1/5063/1"));
        assertEquals(Set.of("odrCell/node1/server1", "odrCell/node2/server2", s3.getPath()), servers(sipCluster));
        // server1 and server2 at 2 each, plus server3 at the weight 3 that addServer publishes.
        assertEquals(2 + 2 + 3, sipCluster.getWeight());
        assertFalse("no SIP container yet", s3.isSelectableForLoadBalancing());

        // the cluster service: the new member, then what its container declares (readiness, a logical name)
        ClusterService cs = ClusterServiceFactory.getClusterService();
        ClusterManagement cm = ClusterManagementFactory.getClusterManagement();
        Identity clusterId = IdentityMapping.getClusterIdentityFromClusterName("odrCell", "sipCluster");
        // Joining the cluster alone does not make the server selectable. Only the
        // SIP_CONTAINER_READY attribute added next does.
        Identity member = cs.addClusterMember(clusterId, "server3Node", "server3");
        assertFalse(s3.isSelectableForLoadBalancing());
        cm.addAttribute(member, "SIP_CONTAINER_READY");
        assertTrue(s3.isSelectableForLoadBalancing());
        cm.addAttribute(member, "srv3_logical");
        assertSame(s3, rm.getServerByLogicalName("srv3_logical"));
        // Removing the member drops its logical name. Adding the member again, without adding any
        // attributes again, brings the name back.
        cs.removeClusterMember(clusterId, member);
        assertNull("the logical name leaves with the member", rm.getServerByLogicalName("srv3_logical"));
        cs.addClusterMember(clusterId, "server3Node", "server3");
        assertSame("back with its attributes, to the server with its end points", s3, rm.getServerByLogicalName("srv3_logical"));
    }

    @Test
    public void dumpsAnEndPointNothingHasConnectedToYet() throws Exception {
        addServer("server5", 5065);
        String dump = rm.getServer("odrCell/server5Node/server5").getXdEndPoint(SIP).getDebugInfo();
        // An end point with no connection yet dumps only its server, its chain's name (addServer
        // names it after the server) and an OutBound flow.
        assertEquals("\nAvailable Server: server5\nProtocol        : server5_sip\nFlowType        : OutBound\n", dump);
        // A descriptor built directly for another ODR's UDP chain, outside RouteMgr, also reports
        // OutBound.
        XdTargetDescriptor td = new XdTargetDescriptor("odrCell", "odrNode", "odr2",
            new CFEndPoint("UDP_SIP_PROXY_CHAIN", InetAddress.getByName("localhost"), 5080, "sipu", false, false));
        assertTrue(td.getDebugInfo(), td.getDebugInfo().endsWith("FlowType        : OutBound\n"));
    }

    @Test
    public void followsWeightMaintenanceModeTransportsAndState() throws Exception {
        ODCNode server = addServer("server4", 5064);
        Server s4 = rm.getServer("odrCell/server4Node/server4");
        XdEndPoint ep = s4.getXdEndPoint(SIP);
        XdCluster sipCluster = ep.getClusters()[0];
        // The other members' share is the cluster weight minus server4's starting weight of 3.
        // With server1 and server2 at 2 each, this is 4, and after the weight change to 7 the
        // cluster weighs 11.
        int others = sipCluster.getWeight() - 3;

        server.setProperty(odc.serverWeight, Integer.valueOf(7));
        assertEquals(7, s4.getWeight());
        assertEquals(others + 7, sipCluster.getWeight());

        // Maintenance mode break takes the server out of affinity selection and out of the
        // cluster's members. Setting false restores it with the weight 7 it had before.
        server.setProperty(odc.serverMaintenanceMode, "break");
        assertFalse(s4.isSelectableForAffinity());
        assertFalse("out of the cluster", servers(sipCluster).contains(s4.getPath()));
        server.setProperty(odc.serverMaintenanceMode, "false");
        assertEquals("back with its weight", others + 7, sipCluster.getWeight());

        ODCNode transport = server.getChild(odc.transport, "SIP_DEFAULTHOST");
        // With the transport inactive, the end point disappears from both lookups and from every
        // cluster. After reactivation, the end point is read from the server again before it is
        // compared with the address lookup.
        transport.setProperty(odc.transportIsActive, Boolean.FALSE);
        assertNull(rm.getEndPoint(ep.getPath()));
        assertNull("nor found by its address", rm.getEndPoint2("127.0.0.1/5064/1"));
        assertEquals(0, ep.getClusters().length);
        transport.setProperty(odc.transportIsActive, Boolean.TRUE);
        ep = s4.getXdEndPoint(SIP);
        assertSame(ep, rm.getEndPoint2("127.0.0.1/5064/1"));
        assertTrue(servers(sipCluster).contains(s4.getPath()));

        // A STOPPED state removes the end point and the membership just as an inactive transport
        // does. The server itself is removed after the test.
        server.setProperty(odc.serverState, "STOPPED");
        assertNull(rm.getEndPoint2("127.0.0.1/5064/1"));
        assertFalse(servers(sipCluster).contains(s4.getPath()));
    }

    @Test
    public void followsModulesDeployedToTheCluster() throws Exception {
        ODCNode app = cell.addChild(odc.application, "sipApp");
        app.setProperty(odc.appEdition, "1.0");
        ODCNode module = app.addChild(odc.webModule, "sip.war");
        ODCNode sipCluster = cell.getChild(odc.cluster, "sipCluster");
        Server s1 = rm.getServer("odrCell/node1/server1");

        // Linking the cluster to the module adds the path cell/application/edition/module to each
        // member's module paths. Unlinking removes it.
        sipCluster.link(module);
        assertTrue(Arrays.asList(s1.getModulePaths()).contains("odrCell/sipApp/1.0/sip.war"));
        sipCluster.unlink(module);
        assertFalse(Arrays.asList(s1.getModulePaths()).contains("odrCell/sipApp/1.0/sip.war"));
    }

    // an application server of sipCluster (weight 3) on a node of its own with a SIP (TCP) end point, published in
    // one ODC transaction as the host publishes a server
    private static ODCNode addServer(String name, int port) throws Exception {
        TargetTree.getTree().beginTransaction(name);
        // The node name is the server name followed by Node, which is the form removeAddedServers
        // looks for.
        ODCNode server = cell.addChild(odc.node, name + "Node").addChild(odc.server, name);
        server.setProperty(odc.serverType, "APPLICATION_SERVER");
        server.setProperty(odc.serverState, "STARTED");
        server.setProperty(odc.serverWeight, Integer.valueOf(3));
        ODCNode transport = server.addChild(odc.transport, "SIP_DEFAULTHOST");
        // The chain's CFEndPoint name, for example server5_sip, is what an end point's debug dump
        // reports as Protocol.
        transport.addChild(odc.channelChain, "SIP_DEFAULTHOST_sip").setProperty(odc.channelChainCFEndpoint,
            new CFEndPoint(name + "_sip", InetAddress.getByName("localhost"), port, "sip", false, false));
        transport.setProperty(odc.transportIsActive, Boolean.TRUE);
        // The link to sipCluster is what puts the server's SIP end point among that cluster's
        // members. The server node is returned so that tests can change its properties afterwards.
        server.link(cell.getChild(odc.cluster, "sipCluster"));
        TargetTree.getTree().commitTransaction();
        return server;
    }

    private static Set<String> servers(XdCluster cluster) {
        // A set makes comparisons ignore member order.
        Set<String> paths = new HashSet<String>();
        for (XdClusterMember m : cluster.getMembers()) paths.add(m.getServerPath());
        return paths;
    }
}
