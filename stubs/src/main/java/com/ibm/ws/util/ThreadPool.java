/* Stand-in for WebSphere's thread pool (com.ibm.ws.util.ThreadPool): its maximum size, and the size of the buffer of
 * requests waiting for a thread. */
package com.ibm.ws.util;

public class ThreadPool {
    private final int maximumPoolSize;
    private int requestBufferSize;

    public ThreadPool(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public int getRequestBufferSize() {
        return requestBufferSize;
    }

    public void setRequestBufferSize(int size) {
        requestBufferSize = size;
    }
}
