/* Stand-in for WebSphere's cluster model (com.ibm.websphere.models.config.topology.cluster.ServerCluster, the top
 * object of cells/<cell>/clusters/<cluster>/cluster.xml): its members, <members memberName="..." nodeName="..."/>. */
package com.ibm.websphere.models.config.topology.cluster;

import com.ibm.websphere.resource.ConfigObject;

import java.util.List;

public class ServerCluster extends ConfigObject {
    public List getMembers() {
        return getList("members");
    }
}
