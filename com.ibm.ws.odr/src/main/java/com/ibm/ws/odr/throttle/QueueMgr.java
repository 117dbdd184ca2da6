package com.ibm.ws.odr.throttle;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the throttle queue of each name, created on first use with the profile its configuration gives:
 * one execution per minimum interval between executions, the queue itself unbounded.
 */
public class QueueMgr {
    private static final int MAX_COUNT = 1;
    private static final int MAX_QUEUE_LEN = Integer.MAX_VALUE;

    private final ConfigMgr configMgr;
    private final Map<String, Queue> queues = new HashMap<String, Queue>();

    public QueueMgr(ConfigMgr configMgr) {
        this.configMgr = configMgr;
    }

    /**
     * Synchronized so concurrent first calls for one name share a single queue. The interval is
     * read from configuration only when the queue is created.
     */
    public synchronized Queue getQueue(String name) {
        Queue queue = queues.get(name);
        if (queue == null) {
            queue = new Queue(name, new QueueProfile(name, MAX_COUNT, configMgr.getMinMsBetweenExecs(name), MAX_QUEUE_LEN));
            queues.put(name, queue);
        }
        return queue;
    }
}
