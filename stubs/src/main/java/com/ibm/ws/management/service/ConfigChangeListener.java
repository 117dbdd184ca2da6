/* Stand-in for WebSphere's configuration change listener (com.ibm.ws.management.service.ConfigChangeListener):
 * told by the Admin service which repository documents changed. */
package com.ibm.ws.management.service;

import com.ibm.websphere.management.repository.ConfigRepositoryEvent;

public interface ConfigChangeListener {
    void configChanged(ConfigRepositoryEvent event);
}
