/* Stand-in for WebSphere's cluster member model (com.ibm.websphere.models.config.topology.cluster.ClusterMember):
 * <members memberName="<server>" nodeName="<node>"/>. */
package com.ibm.websphere.models.config.topology.cluster;

import com.ibm.websphere.resource.ConfigObject;

public class ClusterMember extends ConfigObject {
    public String getMemberName() {
        return getString("memberName");
    }

    public String getNodeName() {
        return getString("nodeName");
    }
}
