/* Stand-in for WebSphere's cluster service (com.ibm.wsspi.cluster.ClusterService, the unified clustering framework):
 * an in-memory view of the cell's clusters as the host declares them. The host (driver) declares clusters and their
 * members (servers); members may join further clusters of their own that extend a declared one with more properties
 * (e.g. TYPE=SipProxy, through ClusterMemberService). Members carry attributes (ClusterManagement) and scoped data.
 * Observers registered for an identity and an event are told synchronously: "member.added" / "member.removed" on a
 * cluster with the member as info, "type.attribute.added" / "type.attribute.removed" on a member with the attribute. */
package com.ibm.wsspi.cluster;

import com.ibm.wsspi.cluster.adapter.IdentityMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterService {
    private static final Identity[] NO_IDENTITIES = new Identity[0];

    private final Set<Identity> declaredClusters = new LinkedHashSet<Identity>();
    private final Map<Identity, Set<Identity>> members = new HashMap<Identity, Set<Identity>>();
    private final Map<Identity, Set<Object>> attributes = new HashMap<Identity, Set<Object>>();
    private final Map<Identity, byte[]> memberData = new HashMap<Identity, byte[]>();
    private final Map<Identity, Map<Identity, byte[]>> clusterData = new HashMap<Identity, Map<Identity, byte[]>>();
    private final Map<Identity, Map<String, List<ClusterObserver>>> observers =
        new HashMap<Identity, Map<String, List<ClusterObserver>>>();

    ClusterService() {
    }

    public Identity getIdentity(Map properties) {
        return new Identity(properties);
    }

    // the clusters the host declared
    public synchronized Set getActiveClusterSet() {
        return new LinkedHashSet<Identity>(declaredClusters);
    }

    public synchronized Identity[] getMemberIdentities(Identity clusterId) {
        Set<Identity> m = members.get(clusterId);
        return (m == null) ? NO_IDENTITIES : m.toArray(NO_IDENTITIES);
    }

    public synchronized void registerInterest(ClusterObserver observer, Identity id, String event) {
        Map<String, List<ClusterObserver>> byEvent = observers.get(id);
        if (byEvent == null) {
            byEvent = new HashMap<String, List<ClusterObserver>>();
            observers.put(id, byEvent);
        }
        List<ClusterObserver> l = byEvent.get(event);
        if (l == null) {
            l = new ArrayList<ClusterObserver>();
            byEvent.put(event, l);
        }
        if (!l.contains(observer)) l.add(observer);
    }

    // ---- host side

    public Identity defineCluster(String cellName, String clusterName) {
        Identity id = IdentityMapping.getClusterIdentityFromClusterName(cellName, clusterName);
        synchronized (this) {
            declaredClusters.add(id);
        }
        return id;
    }

    // makes the server nodeName/serverName of the cluster's cell a member of the cluster; returns its identity
    public Identity addClusterMember(Identity clusterId, String nodeName, String serverName)
            throws NoClusterDefinedException {
        Identity member = IdentityMapping.getClusterMemberIdentity(
            IdentityMapping.getCellNameFromIdentity(clusterId), nodeName, serverName);
        addMember(clusterId, member);
        return member;
    }

    public void removeClusterMember(Identity clusterId, Identity memberId) throws NoClusterDefinedException {
        removeMember(clusterId, memberId);
    }

    // data a member defined for itself (ClusterMemberService.defineMemberScopedData), or null
    public synchronized byte[] getMemberScopedData(Identity dataId) {
        return memberData.get(dataId);
    }

    // ---- for ClusterManagement and ClusterMemberService

    // a cluster is defined when its cell and cluster name are those of a declared cluster
    synchronized boolean isDefined(Identity clusterId) {
        String cell = IdentityMapping.getCellNameFromIdentity(clusterId);
        String cluster = IdentityMapping.getClusterNameFromClusterIdentity(clusterId);
        return cell != null && cluster != null
            && declaredClusters.contains(IdentityMapping.getClusterIdentityFromClusterName(cell, cluster));
    }

    void addMember(Identity clusterId, Identity memberId) throws NoClusterDefinedException {
        synchronized (this) {
            checkDefined(clusterId);
            Set<Identity> m = members.get(clusterId);
            if (m == null) {
                m = new LinkedHashSet<Identity>();
                members.put(clusterId, m);
            }
            if (!m.add(memberId)) return;
        }
        fire(clusterId, "member.added", memberId);
    }

    void removeMember(Identity clusterId, Identity memberId) throws NoClusterDefinedException {
        synchronized (this) {
            checkDefined(clusterId);
            Set<Identity> m = members.get(clusterId);
            if (m == null || !m.remove(memberId)) return;
        }
        fire(clusterId, "member.removed", memberId);
    }

    synchronized Set getAttributes(Identity memberId) {
        Set<Object> a = attributes.get(memberId);
        return (a == null) ? new LinkedHashSet<Object>() : new LinkedHashSet<Object>(a);
    }

    void addAttribute(Identity memberId, Object attribute) {
        synchronized (this) {
            Set<Object> a = attributes.get(memberId);
            if (a == null) {
                a = new LinkedHashSet<Object>();
                attributes.put(memberId, a);
            }
            if (!a.add(attribute)) return;
        }
        fire(memberId, "type.attribute.added", attribute);
    }

    void removeAttribute(Identity memberId, Object attribute) {
        synchronized (this) {
            Set<Object> a = attributes.get(memberId);
            if (a == null || !a.remove(attribute)) return;
        }
        fire(memberId, "type.attribute.removed", attribute);
    }

    synchronized void defineMemberScopedData(Identity dataId, byte[] data) {
        memberData.put(dataId, data);
    }

    synchronized void defineClusterScopedData(Identity clusterId, Identity dataId, byte[] data)
            throws NoClusterDefinedException {
        checkDefined(clusterId);
        Map<Identity, byte[]> d = clusterData.get(clusterId);
        if (d == null) {
            d = new HashMap<Identity, byte[]>();
            clusterData.put(clusterId, d);
        }
        d.put(dataId, data);
    }

    synchronized byte[] getClusterScopedData(Identity clusterId, Identity dataId) {
        Map<Identity, byte[]> d = clusterData.get(clusterId);
        return (d == null) ? null : d.get(dataId);
    }

    private void checkDefined(Identity clusterId) throws NoClusterDefinedException {
        if (!isDefined(clusterId)) throw new NoClusterDefinedException("no cluster defined for " + clusterId);
    }

    // observers are called without the lock: they call back into the service
    private void fire(Identity id, String event, Object info) {
        List<ClusterObserver> l;
        synchronized (this) {
            Map<String, List<ClusterObserver>> byEvent = observers.get(id);
            l = (byEvent == null) ? null : byEvent.get(event);
            if (l == null) return;
            l = new ArrayList<ClusterObserver>(l);
        }
        for (ClusterObserver o : l) {
            o.notify(id, event, info);
        }
    }
}
