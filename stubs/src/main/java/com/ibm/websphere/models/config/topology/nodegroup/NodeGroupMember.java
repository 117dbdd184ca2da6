/* Stand-in for WebSphere's node group member model
 * (com.ibm.websphere.models.config.topology.nodegroup.NodeGroupMember): <members type="NodeGroupMember" nodeName="..."/>. */
package com.ibm.websphere.models.config.topology.nodegroup;

import com.ibm.websphere.resource.ConfigObject;

public class NodeGroupMember extends ConfigObject {
    public String getNodeName() {
        return getString("nodeName");
    }
}
