/* Stand-in for WebSphere's proxy protocol names (com.ibm.wsspi.proxy.filter.ProtocolName): the protocol a filter is
 * registered for. */
package com.ibm.wsspi.proxy.filter;

public final class ProtocolName {
    public static final ProtocolName HTTP = new ProtocolName("HTTP");
    public static final ProtocolName SIP = new ProtocolName("SIP");

    private final String name;

    private ProtocolName(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
