/* Stand-in for WebSphere's runtime thread pool (com.ibm.ws.runtime.WSThreadPool): the wrapper the channel framework
 * hands out as its default pool, backed by a ThreadPool. */
package com.ibm.ws.runtime;

import com.ibm.ws.util.ThreadPool;

public class WSThreadPool {
    private final ThreadPool backingPool;

    public WSThreadPool(ThreadPool backingPool) {
        this.backingPool = backingPool;
    }

    public ThreadPool getBackingThreadPool() {
        return backingPool;
    }
}
