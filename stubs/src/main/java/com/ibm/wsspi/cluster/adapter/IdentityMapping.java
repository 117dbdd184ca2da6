/* Stand-in for WebSphere's identity mapping of the cluster service (com.ibm.wsspi.cluster.adapter.IdentityMapping):
 * between WebSphere names and cluster identities. A cluster is {CELLNAME, CLUSTERNAME}, a cluster member (a server)
 * {CELLNAME, NODENAME, MEMBERNAME}; identities with more properties (a TYPE, a dataId) keep these names. A name an
 * identity does not carry maps to null. */
package com.ibm.wsspi.cluster.adapter;

import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;

import java.util.HashMap;
import java.util.Map;

public class IdentityMapping {
    private static final String CELL = "CELLNAME";
    private static final String CLUSTER = "CLUSTERNAME";
    private static final String NODE = "NODENAME";
    private static final String MEMBER = "MEMBERNAME";

    public static String getCellNameFromIdentity(Identity id) {
        return (String) id.getProperties().get(CELL);
    }

    public static String getClusterNameFromClusterIdentity(Identity id) {
        return (String) id.getProperties().get(CLUSTER);
    }

    public static String getNodeNameFromClusterMemberIdentity(Identity id) {
        return (String) id.getProperties().get(NODE);
    }

    public static String getServerNameFromClusterMemberIdentity(Identity id) {
        return (String) id.getProperties().get(MEMBER);
    }

    public static Identity getClusterIdentityFromClusterName(String cellName, String clusterName) {
        Map props = new HashMap();
        props.put(CELL, cellName);
        props.put(CLUSTER, clusterName);
        return ClusterServiceFactory.getClusterService().getIdentity(props);
    }

    // the identity of the server cell/node/server as a cluster member
    public static Identity getClusterMemberIdentity(String cellName, String nodeName, String serverName) {
        Map props = new HashMap();
        props.put(CELL, cellName);
        props.put(NODE, nodeName);
        props.put(MEMBER, serverName);
        return ClusterServiceFactory.getClusterService().getIdentity(props);
    }
}
