/* Stand-in for WebSphere's SIP core proxy filter operations (com.ibm.ws.wsmm.proxy.SipCoreFilterOps): keeps one
 * concurrency tracker per server for the SIP requests the proxy has outstanding there. The same server
 * (cell/node/server) always gets the same tracker, so the proxy counts requests on the tracker the ODR reads. */
package com.ibm.ws.wsmm.proxy;

import com.ibm.wsmm.rqm.ServerConcurrencyTracker;

import java.util.HashMap;
import java.util.Map;

public class SipCoreFilterOps {
    private static final SipCoreFilterOps instance = new SipCoreFilterOps("SIP");

    private final String protocol;
    private final Map<String, ServerConcurrencyTracker> trackers = new HashMap<String, ServerConcurrencyTracker>();

    SipCoreFilterOps(String protocol) {
        this.protocol = protocol;
    }

    public static SipCoreFilterOps getInstance() {
        return instance;
    }

    // the cluster and the protocol suite do not change which server is meant
    public synchronized ServerConcurrencyTracker getServerConcurrencyTracker(String cellName, String clusterName,
            String nodeName, String serverName, Object protocolSuite) {
        String key = cellName + "/" + nodeName + "/" + serverName;
        ServerConcurrencyTracker tracker = trackers.get(key);
        if (tracker == null) {
            tracker = new ServerConcurrencyTracker(protocol + " " + key);
            trackers.put(key, tracker);
        }
        return tracker;
    }
}
