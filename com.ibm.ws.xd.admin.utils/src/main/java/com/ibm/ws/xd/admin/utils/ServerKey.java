package com.ibm.ws.xd.admin.utils;

/**
 * Names one server of a cell: cell, node and server. Its toString,
 * "cell/node/server", is stable and keys the admin client cache.
 */
public class ServerKey
{
    public final String cellName;
    public final String nodeName;
    public final String serverName;

    public ServerKey(String cellName, String nodeName, String serverName) {
        this.cellName = cellName;
        this.nodeName = nodeName;
        this.serverName = serverName;
    }

    public boolean equals(Object o) {
        // Equality and hash both come from the "cell/node/server" string, so two keys are equal
        // exactly when their strings match, and equal keys hash alike.
        return o instanceof ServerKey && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return cellName + "/" + nodeName + "/" + serverName;
    }
}
