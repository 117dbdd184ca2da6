/* Stand-in for WebSphere's cluster member service (com.ibm.wsspi.cluster.ClusterMemberService): this process as a
 * cluster member - its identity (cell, node and server of AdminService), joining and leaving clusters that extend a
 * declared one, and defining data scoped to itself. The host registers it in WsServiceRegistry. */
package com.ibm.wsspi.cluster;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;

public class ClusterMemberService {
    private final Identity identity;

    public ClusterMemberService() {
        AdminService admin = AdminServiceFactory.getAdminService();
        identity = IdentityMapping.getClusterMemberIdentity(admin.getCellName(), admin.getNodeName(),
            admin.getProcessName());
    }

    public Identity getIdentity() {
        return identity;
    }

    public void joinCluster(Identity clusterId) throws NoClusterDefinedException {
        ClusterServiceFactory.getClusterService().addMember(clusterId, identity);
    }

    public void disjoinCluster(Identity clusterId) throws NoClusterDefinedException {
        ClusterServiceFactory.getClusterService().removeMember(clusterId, identity);
    }

    public void defineMemberScopedData(Identity dataId, byte[] data) {
        ClusterServiceFactory.getClusterService().defineMemberScopedData(dataId, data);
    }
}
