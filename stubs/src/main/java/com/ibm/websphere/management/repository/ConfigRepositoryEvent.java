/* Stand-in for WebSphere's configuration repository event (com.ibm.websphere.management.repository
 * .ConfigRepositoryEvent): the documents changed together. */
package com.ibm.websphere.management.repository;

public class ConfigRepositoryEvent {
    private final ConfigChangeNotifier[] changes;

    public ConfigRepositoryEvent(ConfigChangeNotifier... changes) {
        this.changes = changes.clone();
    }

    public ConfigChangeNotifier[] getChanges() {
        return changes.clone();
    }
}
