/* Stand-in for WebSphere's cluster management factory (com.ibm.wsspi.cluster.ClusterManagementFactory): the process's
 * one ClusterManagement. */
package com.ibm.wsspi.cluster;

public class ClusterManagementFactory {
    private static final ClusterManagement clusterManagement = new ClusterManagement();

    public static ClusterManagement getClusterManagement() {
        return clusterManagement;
    }
}
