/* Stand-in for the SIP proxy's cluster activation listener (com.ibm.ws.proxy.util.sip.ClusterActivationListener):
 * told of cluster events such as "Cluster.Added". */
package com.ibm.ws.proxy.util.sip;

import com.ibm.wsspi.cluster.Identity;

public interface ClusterActivationListener {
    void notify(Identity clusterId, String type);
}
