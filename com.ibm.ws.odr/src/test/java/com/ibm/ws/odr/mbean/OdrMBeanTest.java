/*
 * Boots the test host and reaches the ODR and ODRDebug MBeans through the platform MBean server by
 * their type key. The dump test changes the live view through the cluster service and the ODC tree
 * and checks the affinity table and cluster listing after each change. The debug test sets and
 * clears one HTTP debug channel and reads it back from HttpDebugResponseFilter.
 */
package com.ibm.ws.odr.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.xd.dwlm.client.filter.HttpDebugResponseFilter;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ODR and ODRDebug MBeans that OdrService activates, invoked through the platform MBean server on odr1 of the
 * sample cell (sipCluster: server1 on node1, SIP 5061 / HTTP 9081, and server2 on node2, 5062 / 9082).
 */
public class OdrMBeanTest {
    private static final String CELL = OdrTestHost.CELL;
    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    @BeforeClass
    public static void boot() throws Exception {
        OdrTestHost.boot();
    }

    @Test
    public void dumpsDescribeTheLiveRoutingView() throws Exception {
        ObjectName odr = mbean("ODR");
        // The process key of the ObjectName names the routing process odr1.
        assertEquals("odr1", odr.getKeyProperty("process"));
        // With no logical names registered, the table is only its header line.
        assertEquals("*** Logical-To-Physical Server Mapping Table ***\n", dump(odr, "dumpAffinityInfo"));

        // the SIP container of server1 sets its logical name through the cluster service
        Identity server1 = IdentityMapping.getClusterMemberIdentity(CELL, "node1", "server1");
        ClusterManagementFactory.getClusterManagement().addAttribute(server1, "sipLogical1");
        String affinity = dump(odr, "dumpAffinityInfo");
        // Each entry is four spaces, logical=name, a tab, an arrow and physical=cell/node/server.
        assertEquals("*** Logical-To-Physical Server Mapping Table ***\n"
            + "    logical=sipLogical1\t---> physical=" + CELL + "/node1/server1\n", affinity);

        // the clusters the SIP and HTTP rules route to, one per protocol, with the members of each
        String clusters = dump(odr, "dumpClusterInfo");
        assertTrue(clusters, clusters.startsWith("*** Cluster Information ***\n"));
        // The SIP listing shows the members' SIP ports and the HTTP listing their HTTP ports; the
        // sips listing has the expression line but no member lines, so members() returns an empty
        // set.
        assertEquals(set("member: server odrCell/node1/server1, port 5061", "member: server odrCell/node2/server2, port 5062"),
            members(clusters, "sipu"));
        assertEquals(set("member: server odrCell/node1/server1, port 9081", "member: server odrCell/node2/server2, port 9082"),
            members(clusters, "http"));
        assertEquals(set(), members(clusters, "sips"));
        // dumpAll is the affinity dump followed by the cluster dump.
        assertEquals(affinity + clusters, dump(odr, "dumpAll"));

        // server2 stops (ODC) and leaves the clusters; server1 leaves sipCluster (cluster service) and its name goes
        TargetTree.getTree().getRoot().getChild(OdrUtil.odc.cell, CELL).getChild(OdrUtil.odc.node, "node2")
            .getChild(OdrUtil.odc.server, "server2").setProperty(OdrUtil.odc.serverState, "STOPPED");
        ClusterServiceFactory.getClusterService().removeClusterMember(
            IdentityMapping.getClusterIdentityFromClusterName(CELL, "sipCluster"), server1);
        // After both changes server1 is still listed in both routing clusters, server2 is gone
        // from each, and only server1's logical name disappears.
        clusters = dump(odr, "dumpClusterInfo");
        assertEquals(set("member: server odrCell/node1/server1, port 5061"), members(clusters, "sipu"));
        assertEquals(set("member: server odrCell/node1/server1, port 9081"), members(clusters, "http"));
        assertEquals("*** Logical-To-Physical Server Mapping Table ***\n", dump(odr, "dumpAffinityInfo"));
    }

    @Test
    public void setHttpDebugReachesTheDwlmDebugFilter() throws Exception {
        ObjectName debug = mbean("ODRDebug");
        // invoke needs the parameter type names in order: an int channel, a String description and
        // an int status.
        String[] sig = { "int", String.class.getName(), "int" };
        mbs.invoke(debug, "setHttpDebug", new Object[] { 4711, "trace routing", 2 }, sig);
        assertEquals("trace routing", HttpDebugResponseFilter.getDebugDescription(4711));
        assertEquals(2, HttpDebugResponseFilter.getDebugStatus(4711));
        assertNull("other channels untouched", HttpDebugResponseFilter.getDebugDescription(4712));

        // A null description with status 0 clears the channel; reading it back then gives null and
        // status -1.
        mbs.invoke(debug, "setHttpDebug", new Object[] { 4711, null, 0 }, sig);
        assertNull(HttpDebugResponseFilter.getDebugDescription(4711));
        assertEquals(-1, HttpDebugResponseFilter.getDebugStatus(4711));
    }

    // *** helpers ***

    private static ObjectName mbean(String type) throws Exception {
        // The wildcard pattern matches any ObjectName of that type, and exactly one match is
        // required.
        Set<ObjectName> names = mbs.queryNames(new ObjectName("WebSphere:type=" + type + ",*"), null);
        assertEquals(type + " activated once", 1, names.size());
        return names.iterator().next();
    }

    private static String dump(ObjectName odr, String operation) throws Exception {
        // Takes no arguments, so both the parameter and the signature arrays are null.
        return (String) mbs.invoke(odr, operation, null, null);
    }

    // the member lines listed under the sipCluster membership expression of the protocol
    private static Set<String> members(String dump, String protocol) {
        // Finds the exact expression line for the protocol, then collects the trimmed lines after
        // it that begin with eight spaces and "member: ", stopping at the first line that does
        // not.
        String[] lines = dump.split("\n");
        String expr = "    membership expression: WRR/protocol = '" + protocol + "' AND serverMaintenanceMode = 'false'"
            + " AND cluster LIKE 'odrCell/sipCluster' AND cluster = 'odrCell/sipCluster'";
        Set<String> members = null;
        for (String line : lines) {
            if (line.equals(expr)) {
                // A second copy of the expression line fails the test.
                assertNull("listed once: " + expr, members);
                members = new HashSet<String>();
            } else if (members != null) {
                if (!line.startsWith("        member: ")) break;
                members.add(line.trim());
            }
        }
        // A null set means the expression line never appeared; an empty set means it appeared with
        // no members under it.
        assertFalse("no cluster for " + protocol + " in\n" + dump, members == null);
        return members;
    }

    private static Set<String> set(String... lines) {
        return new HashSet<String>(Arrays.asList(lines));
    }
}
