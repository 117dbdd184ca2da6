/* Stand-in for WebSphere's channel flow direction (com.ibm.wsspi.channel.framework.FlowType): inbound (0) or
 * outbound (1). */
package com.ibm.wsspi.channel.framework;

public final class FlowType {
    public static final FlowType INBOUND = new FlowType(0, "INBOUND");
    public static final FlowType OUTBOUND = new FlowType(1, "OUTBOUND");

    private final int ordinal;
    private final String name;

    private FlowType(int ordinal, String name) {
        this.ordinal = ordinal;
        this.name = name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String toString() {
        return name;
    }
}
