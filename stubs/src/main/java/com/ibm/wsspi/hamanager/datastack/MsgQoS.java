/* Stand-in for WebSphere's HA message quality of service (com.ibm.wsspi.hamanager.datastack.MsgQoS). In this
 * in-process stand-in every message is delivered, in order. */
package com.ibm.wsspi.hamanager.datastack;

public final class MsgQoS {
    public static final MsgQoS NORMAL = new MsgQoS("NORMAL");

    private final String name;

    private MsgQoS(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
