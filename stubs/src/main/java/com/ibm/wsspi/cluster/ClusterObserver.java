/* Stand-in for WebSphere's cluster observer (com.ibm.wsspi.cluster.ClusterObserver): told of the events it registered
 * interest in through ClusterService.registerInterest - "member.added" / "member.removed" on a cluster (info: the
 * member's identity), "type.attribute.added" / "type.attribute.removed" on a member (info: the attribute). */
package com.ibm.wsspi.cluster;

public interface ClusterObserver {
    void notify(Identity id, String type, Object info);
}
