/* Stand-in for WSMM's server name (com.ibm.wsmm.common.XdServer): a server by node and name. */
package com.ibm.wsmm.common;

public class XdServer {
    private final String node;
    private final String server;

    public XdServer(String node, String server) {
        this.node = node;
        this.server = server;
    }

    public boolean equals(Object o) {
        return o instanceof XdServer && ((XdServer) o).node.equals(node) && ((XdServer) o).server.equals(server);
    }

    public int hashCode() {
        return node.hashCode() * 31 + server.hashCode();
    }

    public String toString() {
        return node + "/" + server;
    }
}
