/*
 * These tests check ConfigUtils lookups against the sample repository: clusters, nodes, node
 * groups, servers, server types, heap sizes, version, security, connection properties and node
 * synchronization. The class setup points system properties at the repository and gives the JVM
 * the deployment manager's identity. Some tests then switch to a managed or unmanaged process
 * identity, or register MBeans on the platform MBean server and record their names in registered.
 * After each test, those MBeans are unregistered and the deployment manager identity is restored,
 * so no test sees another's MBeans or identity.
 */
package com.ibm.ws.xd.admin.utils;

import com.ibm.websphere.models.config.topology.nodegroup.NodeGroup;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ConfigUtils on the sample configuration (example/config, cell odrCell), queried from its deployment
 * manager dmgr on node dmgrNode. The host's part: the process identity and the MBeans it registers.
 */
public class ConfigUtilsTest {
    /**
     * The same cell name goes into was.cell.name, every expected ServerKey and every MBean name
     * built here, so all three must stay equal.
     */
    private static final String CELL = "odrCell";

    /**
     * JUnit makes a new instance for each test, so this list starts empty each time. The platform
     * MBean server lives for the whole JVM, so any name left registered would collide when a later
     * test registers the same name.
     */
    private final List<ObjectName> registered = new ArrayList<ObjectName>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void identity() {
        // Resolves ../example/config against the basedir property, or against the working
        // directory when basedir is unset.
        File root = new File(System.getProperty("basedir", System.getProperty("user.dir")), "../example/config");
        // Fails at once with the resolved path, rather than letting every lookup fail later.
        assertTrue("sample configuration not found: " + root, root.isDirectory());
        System.setProperty("was.repository.root", root.getPath());
        System.setProperty("was.cell.name", CELL);
        System.setProperty("was.dmgr.node", "dmgrNode");
        System.setProperty("was.dmgr.server", "dmgr");
        // Deployment manager identity: dmgr on dmgrNode, the same node and server the properties
        // above name as the deployment manager.
        dmgrIdentity();
    }

    /**
     * Called once at class setup and again after each test, because some tests overwrite these
     * three properties.
     */
    private static void dmgrIdentity() {
        System.setProperty("was.node.name", "dmgrNode");
        System.setProperty("was.server.name", "dmgr");
        System.setProperty("was.process.type", "DeploymentManager");
    }

    @After
    public void unregister() throws Exception {
        for (ObjectName name : registered) ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        // Undoes any identity a test set, such as server1 as a ManagedProcess.
        dmgrIdentity();
    }

    @Test
    public void clusters() {
        // The sample cell has exactly one cluster. Its members are server1 on node1 and server2 on
        // node2, and assertArrayEquals also checks that order.
        assertArrayEquals(new String[] { "sipCluster" }, ConfigUtils.getClustersInCell());
        // The fresh ServerKey objects compare equal because ServerKey equality compares the
        // cell/node/server strings.
        assertArrayEquals(new ServerKey[] { new ServerKey(CELL, "node1", "server1"), new ServerKey(CELL, "node2", "server2") },
                ConfigUtils.getClusterMemberKeys("sipCluster"));
        assertEquals("server2", ConfigUtils.getClusterMembers("sipCluster")[1].getMemberName());
        assertNotNull(ConfigUtils.getCluster("sipCluster"));

        // An unknown cluster gives empty arrays rather than null, while getCluster gives null.
        assertEquals(0, ConfigUtils.getClusterMemberKeys("noSuchCluster").length);
        assertEquals(0, ConfigUtils.getClusterMembers("noSuchCluster").length);
        assertNull(ConfigUtils.getCluster("noSuchCluster"));
        assertEquals("odrCell/node1/server1", new ServerKey(CELL, "node1", "server1").toString());
    }

    @Test
    public void clustersWithMembersOnNode() {
        // odrNode hosts no cluster member, and an unknown node also gives an empty array.
        assertArrayEquals(new String[] { "sipCluster" }, ConfigUtils.getClustersWithMembersOnNode("node2"));
        assertTrue(ConfigUtils.clusterHasMemberOnNode("sipCluster", "node1"));
        assertEquals(0, ConfigUtils.getClustersWithMembersOnNode("odrNode").length);
        assertEquals(0, ConfigUtils.getClustersWithMembersOnNode("noSuchNode").length);
        assertFalse(ConfigUtils.clusterHasMemberOnNode("noSuchCluster", "node1"));
    }

    @Test
    public void nodesAndNodeGroups() {
        // The expected order is alphabetical, and the array comparison is order-sensitive.
        assertArrayEquals(new String[] { "dmgrNode", "node1", "node2", "odrNode", "webNode" }, ConfigUtils.getNodesInCell());
        assertArrayEquals(new String[] { "DefaultNodeGroup", "sipNodeGroup" }, ConfigUtils.getNodeGroupsInCell());
        assertArrayEquals(new String[] { "node1", "node2" }, ConfigUtils.getNodesInNodeGroup("sipNodeGroup"));
        // DefaultNodeGroup holds all five nodes of the cell.
        assertEquals(5, ConfigUtils.getNodesInNodeGroup("DefaultNodeGroup").length);
        assertEquals(0, ConfigUtils.getNodesInNodeGroup("noSuchNodeGroup").length);
        // The cast selects the NodeGroup overload; a null group gives an empty array.
        assertEquals(0, ConfigUtils.getNodesInNodeGroup((NodeGroup) null).length);
    }

    @Test
    public void serversOnNodeAndServerType() throws Exception {
        assertArrayEquals(new String[] { "apache1", "tomcat1" }, ConfigUtils.getServersOnNode("webNode"));
        assertArrayEquals(new String[] { "odr1" }, ConfigUtils.getServersOnNode("odrNode"));
        assertEquals(0, ConfigUtils.getServersOnNode("noSuchNode").length);

        // An unknown server gives an empty string rather than null.
        assertEquals("ONDEMAND_ROUTER", ConfigUtils.getServerType(new ServerKey(CELL, "odrNode", "odr1")));
        assertEquals("APPLICATION_SERVER", ConfigUtils.getServerType(new ServerKey(CELL, "node1", "server1")));
        assertEquals("TOMCAT_SERVER", ConfigUtils.getServerType(new ServerKey(CELL, "webNode", "tomcat1")));
        assertEquals("", ConfigUtils.getServerType(new ServerKey(CELL, "node1", "noSuchServer")));
    }

    @Test
    public void maxHeapSize() {
        assertEquals(768, ConfigUtils.getMaxHeapSize(CELL, "node1", "server1"));       // server.xml JVM setting
        assertEquals(256, ConfigUtils.getMaxHeapSize(CELL, "webNode", "tomcat1"));     // SERVER_MAX_HEAP_SIZE variable
        // apache1 has no heap setting of either kind, so the default constant is expected.
        assertEquals(ConfigUtils.DEFAULT_TOMCAT_MAX_HEAP_SIZE, ConfigUtils.getMaxHeapSize(CELL, "webNode", "apache1"));
        // no maximum in the JVM settings: the launch default (properties/systemlaunch/systemlaunch.properties)
        assertEquals(256, ConfigUtils.getMaxHeapSize(CELL, "node2", "server2", true));
        // The expected value for odr1 is 256, the same as for server2 in the line above.
        assertEquals(256, ConfigUtils.getMaxHeapSize(CELL, "odrNode", "odr1"));
    }

    @Test
    public void maxHeapSizeOfTwoGigabytesOrMoreFromTheJvmMBean() throws Exception {
        System.setProperty("was.node.name", "node2");
        System.setProperty("was.server.name", "server2");
        System.setProperty("was.process.type", "ManagedProcess");
        // The name's node and process match the identity just set, and the MBean reports maxMemory
        // as 3221225472 bytes. The expected 3072 is 3221225472 / 1048576, a value in megabytes
        // that is larger than 2048.
        ObjectName name = new ObjectName("WebSphere:type=JVM,node=node2,process=server2");
        // StandardMBean exposes the getter getmaxMemory as the attribute maxMemory. The name that
        // registerMBean returns is recorded so that unregister removes it.
        registered.add(ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(new JVMMBean() {
            public String getmaxMemory() {
                return "3221225472";
            }
        }, JVMMBean.class), name).getObjectName());
        assertEquals(3072, ConfigUtils.getMaxHeapSize(CELL, "node2", "server2"));
    }

    @Test
    public void maxHeapSizeOfAServerWithoutJavaProcessDefinition() throws Exception {
        // The repository root is a JVM-wide property, so it is saved here and put back in the
        // finally block for the tests that follow.
        String root = System.getProperty("was.repository.root");
        // Builds a minimal repository: node n lists server s as APPLICATION_SERVER, and s's
        // server.xml has no child elements, so no JVM settings exist.
        File repository = tmp.getRoot(), node = new File(repository, "cells/" + CELL + "/nodes/n");
        new File(node, "servers/s").mkdirs();
        Files.write(new File(node, "serverindex.xml").toPath(),
                "<ServerIndex><serverEntries serverName=\"s\" serverType=\"APPLICATION_SERVER\"/></ServerIndex>".getBytes());
        Files.write(new File(node, "servers/s/server.xml").toPath(), "<Server name=\"s\"/>".getBytes());
        System.setProperty("was.repository.root", repository.getPath());
        try {
            // With no heap limit to be found anywhere, Integer.MAX_VALUE is expected.
            assertEquals(Integer.MAX_VALUE, ConfigUtils.getMaxHeapSize(CELL, "n", "s", true));
        } finally {
            System.setProperty("was.repository.root", root);
        }
    }

    @Test
    public void wasVersionAndSecurity() {
        // The version comes back as its four numeric parts, and the sample configuration has
        // security enabled.
        assertArrayEquals(new int[] { 7, 0, 0, 5 }, ConfigUtils.getWASVersionInts());
        assertTrue(ConfigUtils.isSecurityEnabled());
    }

    @Test
    public void soapConnectionProperties() throws Exception {
        // All values come back as strings, including the port and the two flags.
        Properties props = ConfigUtils.getServerConnectionProperties(new ServerKey(CELL, "node1", "server1"), "SOAP");
        assertEquals("localhost", props.getProperty("host"));
        assertEquals("8880", props.getProperty("port"));
        assertEquals("SOAP", props.getProperty("type"));
        assertEquals("true", props.getProperty("isInternal"));
        assertEquals("true", props.getProperty("securityEnabled"));

        // odr1 has no SOAP properties, and server1 gives null for the RMI and JMX types.
        assertNull(ConfigUtils.getServerConnectionProperties(new ServerKey(CELL, "odrNode", "odr1"), "SOAP"));
        assertNull(ConfigUtils.getServerConnectionProperties(new ServerKey(CELL, "node1", "server1"), "RMI"));
        assertNull(ConfigUtils.getServerConnectionProperties(new ServerKey(CELL, "node1", "server1"), "JMX"));
    }

    @Test
    public void syncNodeOnTheDeploymentManager() throws Exception {
        // Before the deployment manager's MBeans exist, syncNode returns null instead of throwing.
        assertNull(ConfigUtils.syncNode("node1")); // no CellSync MBean
        CellSync cellSync = registerDmgrMBeans();
        // CellSync records every call. The joined list shows that the call without arguments
        // passed syncAppServers as true.
        assertEquals(Boolean.TRUE, ConfigUtils.syncNode("node1"));
        ConfigUtils.syncActiveNodes();
        assertEquals("[syncNode node1, syncActiveNodes true]", cellSync.calls.toString());
    }

    @Test
    public void syncNodeFromAManagedProcess() throws Exception {
        System.setProperty("was.node.name", "node1");
        System.setProperty("was.server.name", "server1");
        System.setProperty("was.process.type", "ManagedProcess");
        // From a managed process, the result is also null until the deployment manager's MBeans
        // are registered.
        assertNull(ConfigUtils.syncNode("node2")); // the deployment manager is not running
        CellSync cellSync = registerDmgrMBeans();
        assertEquals(Boolean.TRUE, ConfigUtils.syncNode("node2"));
        // The explicit false reaches CellSync unchanged.
        ConfigUtils.syncActiveNodes(false);
        assertEquals("[syncNode node2, syncActiveNodes false]", cellSync.calls.toString());
    }

    @Test
    public void syncFromAServerWithoutADeploymentManager() {
        // With an unmanaged process and no deployment manager node, syncNode returns null and
        // syncActiveNodes must return without throwing.
        System.setProperty("was.process.type", "UnManagedProcess");
        System.clearProperty("was.dmgr.node");
        try {
            assertNull(ConfigUtils.syncNode("node1"));
            ConfigUtils.syncActiveNodes(true);
        } finally {
            // Put back for the tests that follow, since clearProperty affects the whole JVM.
            System.setProperty("was.dmgr.node", "dmgrNode");
        }
    }

    // The host's part: a server's JVM MBean.
    public interface JVMMBean {
        /**
         * The amount is returned as a decimal string of bytes.
         */
        String getmaxMemory();
    }

    // The host's part: the deployment manager's Server, CellSync and DeploymentManager MBeans.
    public interface ServerMBean {
    }

    public interface CellSyncMBean {
        Boolean syncNode(String node);

        void syncActiveNodes(Boolean syncAppServers);
    }

    /**
     * One object implements both interfaces, so a single CellSync backs all three registrations
     * and records calls made through any of them.
     */
    public static class CellSync implements ServerMBean, CellSyncMBean {
        final List<String> calls = new ArrayList<String>();

        public Boolean syncNode(String node) {
            calls.add("syncNode " + node);
            return Boolean.TRUE;
        }

        public void syncActiveNodes(Boolean syncAppServers) {
            calls.add("syncActiveNodes " + syncAppServers);
        }
    }

    /**
     * The same object is registered under the Server, CellSync and DeploymentManager types.
     * DeploymentManager is exposed through the CellSyncMBean interface.
     */
    private CellSync registerDmgrMBeans() throws Exception {
        CellSync dmgr = new CellSync();
        register("Server", new StandardMBean(dmgr, ServerMBean.class));
        register("CellSync", new StandardMBean(dmgr, CellSyncMBean.class));
        register("DeploymentManager", new StandardMBean(dmgr, CellSyncMBean.class));
        return dmgr;
    }

    private void register(String type, Object mbean) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The node dmgrNode, process dmgr and cell odrCell match the identity and properties set
        // in identity().
        ObjectName name = new ObjectName("WebSphere:type=" + type + ",cell=" + CELL + ",node=dmgrNode,process=dmgr,name=dmgr");
        registered.add(server.registerMBean(mbean, name).getObjectName());
    }
}
