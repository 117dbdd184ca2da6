/* Stand-in for the SIP proxy's cluster activation observer (com.ibm.ws.proxy.util.sip.ClusterActivationObserver): keeps
 * the registered listeners and tells each of a cluster event the host reports (e.g. "Cluster.Added"). */
package com.ibm.ws.proxy.util.sip;

import com.ibm.wsspi.cluster.Identity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClusterActivationObserver {
    private static final List<ClusterActivationListener> listeners = new CopyOnWriteArrayList<ClusterActivationListener>();

    public static void registerListener(ClusterActivationListener listener) {
        listeners.add(listener);
    }

    // host: a cluster event happened
    public static void notifyListeners(Identity clusterId, String type) {
        for (ClusterActivationListener l : listeners) l.notify(clusterId, type);
    }
}
