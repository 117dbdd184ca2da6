/* Stand-in for WebSphere's server concurrency tracker (com.ibm.wsmm.rqm.ServerConcurrencyTracker): the number of
 * requests the proxy has sent to one server and not yet seen finished. The proxy (FilterManagerService) counts a
 * request in when it forwards it and out when its final response comes back. */
package com.ibm.wsmm.rqm;

import java.util.concurrent.atomic.AtomicInteger;

public class ServerConcurrencyTracker {
    private final String name;
    private final AtomicInteger curExec = new AtomicInteger();

    public ServerConcurrencyTracker(String name) {
        this.name = name;
    }

    public int getCurExec() {
        return curExec.get();
    }

    public void requestStarted() {
        curExec.incrementAndGet();
    }

    public void requestEnded() {
        int n;
        do {
            n = curExec.get();
            if (n == 0) return;
        } while (!curExec.compareAndSet(n, n - 1));
    }

    public String toString() {
        return name + "[curExec=" + curExec.get() + "]";
    }
}
