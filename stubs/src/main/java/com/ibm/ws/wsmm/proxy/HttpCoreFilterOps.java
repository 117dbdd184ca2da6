/* Stand-in for WebSphere's HTTP core proxy filter operations (com.ibm.ws.wsmm.proxy.HttpCoreFilterOps): keeps one
 * concurrency tracker per server for the HTTP requests the proxy has outstanding there. The same server
 * (cell/node/server) always gets the same tracker, so the proxy counts requests on the tracker the ODR reads. (The
 * attribute map factory of the HTTP classification filter it is asked with is not needed for counting.) */
package com.ibm.ws.wsmm.proxy;

import com.ibm.wsmm.rqm.ServerConcurrencyTracker;
import com.ibm.wsspi.util.WsMapFactory;

import java.util.HashMap;
import java.util.Map;

public class HttpCoreFilterOps {
    private static final HttpCoreFilterOps instance = new HttpCoreFilterOps();

    private final Map<String, ServerConcurrencyTracker> trackers = new HashMap<String, ServerConcurrencyTracker>();

    public static HttpCoreFilterOps getInstance(WsMapFactory wsMapFactory) {
        return instance;
    }

    // the cluster and the protocol suite do not change which server is meant
    public synchronized ServerConcurrencyTracker getServerConcurrencyTracker(String cellName, String clusterName,
            String nodeName, String serverName, Object protocolSuite) {
        String key = cellName + "/" + nodeName + "/" + serverName;
        ServerConcurrencyTracker tracker = trackers.get(key);
        if (tracker == null) {
            tracker = new ServerConcurrencyTracker("HTTP " + key);
            trackers.put(key, tracker);
        }
        return tracker;
    }
}
