/* Stand-in for WebSphere's HTTP core proxy filter operations (com.ibm.ws.wsmm.proxy.HttpCoreFilterOps): the same
 * per-server concurrency trackers as SipCoreFilterOps, for the HTTP requests the proxy has outstanding. (The attribute
 * map factory of the HTTP classification filter it is asked with is not needed for counting.) */
package com.ibm.ws.wsmm.proxy;

import com.ibm.wsspi.util.WsMapFactory;

public class HttpCoreFilterOps extends SipCoreFilterOps {
    private static final HttpCoreFilterOps instance = new HttpCoreFilterOps();

    private HttpCoreFilterOps() {
        super("HTTP");
    }

    public static HttpCoreFilterOps getInstance(WsMapFactory wsMapFactory) {
        return instance;
    }
}
