/*
 * Prints a report on the sample cell's topology, built from ConfigUtils queries. It covers
 * clusters with their members, nodes and node groups, then for each node its servers' type,
 * maximum heap and SOAP connection properties, and ends with the WAS version and the security
 * flag. All seven settings get their defaults before the first ConfigUtils call, so every query
 * runs with them set. Each ServerKey joins the cell name read back from the settings with the node
 * and server names the repository returns.
 */
package example;

import com.ibm.ws.xd.admin.utils.ConfigUtils;
import com.ibm.ws.xd.admin.utils.ServerKey;

import java.util.Arrays;

/**
 * Queries the sample configuration repository through ConfigUtils, as XD's admin code does in the deployment manager
 * (settings was.repository.root, was.cell.name, was.node.name, was.server.name, was.process.type, was.dmgr.node,
 * was.dmgr.server; the sample's defaults are used where one is not set).
 */
public class ConfigUtilsExample {
    public static void main(String[] args) throws Exception {
        setDefault("was.repository.root", "example/config");
        setDefault("was.cell.name", "odrCell");
        setDefault("was.node.name", "dmgrNode");
        setDefault("was.server.name", "dmgr");
        setDefault("was.process.type", "DeploymentManager");
        setDefault("was.dmgr.node", "dmgrNode");
        setDefault("was.dmgr.server", "dmgr");
        // Never null here, because setDefault has just given the setting a value if it had none.
        String cell = System.getProperty("was.cell.name");
        System.out.println("clusters: " + Arrays.toString(ConfigUtils.getClustersInCell()));
        for (String cluster : ConfigUtils.getClustersInCell())
            System.out.println("  " + cluster + " members: " + Arrays.toString(ConfigUtils.getClusterMemberKeys(cluster)));
        System.out.println("nodes: " + Arrays.toString(ConfigUtils.getNodesInCell()));
        for (String group : ConfigUtils.getNodeGroupsInCell())
            System.out.println("node group " + group + ": " + Arrays.toString(ConfigUtils.getNodesInNodeGroup(group)));
        for (String node : ConfigUtils.getNodesInCell()) {
            System.out.println("node " + node + ": clusters with members " + Arrays.toString(ConfigUtils.getClustersWithMembersOnNode(node)));
            for (String server : ConfigUtils.getServersOnNode(node)) {
                ServerKey key = new ServerKey(cell, node, server);
                System.out.println("  " + key + " type=" + ConfigUtils.getServerType(key)
                    + " maxHeap=" + ConfigUtils.getMaxHeapSize(cell, node, server)
                    + " SOAP=" + ConfigUtils.getServerConnectionProperties(key, "SOAP"));
            }
        }
        System.out.println("WAS version: " + Arrays.toString(ConfigUtils.getWASVersionInts()));
        System.out.println("security enabled: " + ConfigUtils.isSecurityEnabled());
    }

    private static void setDefault(String name, String value) {
        // Only a missing setting takes the default, so a -D value on the command line overrides
        // it; an empty value counts as set and is kept.
        if (System.getProperty(name) == null) System.setProperty(name, value);
    }
}
