/* Stand-in for the SIP container's unit of queued work (com.ibm.ws.sip.container.util.Queueable): a message's task,
 * run on the container's thread pool; its queue index and priority choose the queue. */
package com.ibm.ws.sip.container.util;

public interface Queueable {
    void run();

    int getQueueIndex();

    int priority();
}
