/* Stand-in for WebSphere's configuration change record (com.ibm.websphere.management.repository
 * .ConfigChangeNotifier): one changed document of the repository, by its URI relative to the repository root
 * ("cells/<cell>/cell.xml", ...), and the kind of change. */
package com.ibm.websphere.management.repository;

public class ConfigChangeNotifier {
    public static final int MODIFIED = 2;

    private final String uri;
    private final int changeType;

    public ConfigChangeNotifier(String uri, int changeType) {
        this.uri = uri;
        this.changeType = changeType;
    }

    public String getUri() {
        return uri;
    }

    public int getChangeType() {
        return changeType;
    }

    public String toString() {
        return uri + " (" + changeType + ")";
    }
}
