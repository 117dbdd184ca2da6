/* Stand-in for WebSphere's HA group member id (com.ibm.wsspi.hamanager.GroupMemberId): the member's server name,
 * cell\node\server. */
package com.ibm.wsspi.hamanager;

/**
 * Identity is the joined cell\node\server string, and equals, hashCode and toString use only that
 * string.
 */
public final class GroupMemberId {
    private final String serverName;

    public GroupMemberId(String cellName, String nodeName, String serverName) {
        this.serverName = cellName + "\\" + nodeName + "\\" + serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public boolean equals(Object o) {
        return (o instanceof GroupMemberId) && serverName.equals(((GroupMemberId) o).serverName);
    }

    public int hashCode() {
        return serverName.hashCode();
    }

    public String toString() {
        return serverName;
    }
}
