/* Stand-in for WebSphere's cluster management (com.ibm.wsspi.cluster.ClusterManagement): the attributes of cluster
 * members (e.g. SIP_CONTAINER_READY, or a logical server name, which the SIP container of an application server sets)
 * and data scoped to a cluster, kept in the ClusterService. */
package com.ibm.wsspi.cluster;

import java.util.Set;

public class ClusterManagement {
    ClusterManagement() {
    }

    private ClusterService service() {
        return ClusterServiceFactory.getClusterService();
    }

    public Set getAttributes(Identity memberId) {
        return service().getAttributes(memberId);
    }

    public void defineClusterScopedData(Identity clusterId, Identity dataId, byte[] data)
            throws NoClusterDefinedException {
        service().defineClusterScopedData(clusterId, dataId, data);
    }

    // ---- host side

    // observers of the member hear "type.attribute.added"
    public void addAttribute(Identity memberId, Object attribute) {
        service().addAttribute(memberId, attribute);
    }

    // observers of the member hear "type.attribute.removed"
    public void removeAttribute(Identity memberId, Object attribute) {
        service().removeAttribute(memberId, attribute);
    }

    public byte[] getClusterScopedData(Identity clusterId, Identity dataId) {
        return service().getClusterScopedData(clusterId, dataId);
    }
}
