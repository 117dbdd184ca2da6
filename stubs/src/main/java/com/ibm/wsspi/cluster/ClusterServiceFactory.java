/* Stand-in for WebSphere's cluster service factory (com.ibm.wsspi.cluster.ClusterServiceFactory): the process's one
 * ClusterService. */
package com.ibm.wsspi.cluster;

public class ClusterServiceFactory {
    private static final ClusterService clusterService = new ClusterService();

    public static ClusterService getClusterService() {
        return clusterService;
    }
}
