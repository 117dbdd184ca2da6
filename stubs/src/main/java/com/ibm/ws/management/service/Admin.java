/* Stand-in for WebSphere's admin service (com.ibm.ws.management.service.Admin), as registered by the host in
 * WsServiceRegistry under Admin.class: keeps the configuration change listeners and hands them each change of the
 * configuration repository the host announces through fireConfigChange. */
package com.ibm.ws.management.service;

import com.ibm.websphere.management.repository.ConfigRepositoryEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Admin {
    private final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<ConfigChangeListener>();

    public void addConfigChangeListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    // host: documents of the repository changed. Every listener is told; the first failure is then thrown.
    public void fireConfigChange(ConfigRepositoryEvent event) {
        RuntimeException failure = null;
        for (ConfigChangeListener listener : listeners) {
            try {
                listener.configChanged(event);
            } catch (RuntimeException e) {
                if (failure == null) failure = e;
            }
        }
        if (failure != null) throw failure;
    }
}
