/* Stand-in for WebSphere's node group model (com.ibm.websphere.models.config.topology.nodegroup.NodeGroup, the top
 * object of cells/<cell>/nodegroups/<group>/nodegroup.xml): its members, <members type="NodeGroupMember" .../>. */
package com.ibm.websphere.models.config.topology.nodegroup;

import com.ibm.websphere.resource.ConfigObject;

import java.util.List;

public class NodeGroup extends ConfigObject {
    public List getMembers() {
        return getList("members");
    }
}
