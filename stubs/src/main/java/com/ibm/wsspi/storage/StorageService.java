/* Stand-in for WebSphere's storage service (com.ibm.wsspi.storage.StorageService): the cluster-shared key/value store,
 * here an in-memory map of this process. It starts available; the host (driver) may switch its availability, and the
 * registered listeners are told of each change. */
package com.ibm.wsspi.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageService {
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    private final CopyOnWriteArrayList<StorageServiceListener> listeners =
        new CopyOnWriteArrayList<StorageServiceListener>();
    private boolean available = true;

    public synchronized boolean isAvailable() {
        return available;
    }

    // the value stored under key, or null; while the service is unavailable, waits up to waitMs for it to come back
    public Object getValue(String key, int waitMs) throws InterruptedException {
        synchronized (this) {
            long end = System.currentTimeMillis() + waitMs;
            long left = waitMs;
            while (!available && left > 0) {
                wait(left);
                left = end - System.currentTimeMillis();
            }
            if (!available) return null;
        }
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        if (!isAvailable()) throw new IllegalStateException("storage service unavailable");
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void addStorageServiceListener(StorageServiceListener listener) {
        listeners.addIfAbsent(listener);
    }

    // host side: the service went down or came back
    public void setAvailable(boolean available) {
        synchronized (this) {
            if (this.available == available) return;
            this.available = available;
            notifyAll();
        }
        for (StorageServiceListener l : listeners) {
            l.storageServiceAvailabilityUpdate(available);
        }
    }
}
