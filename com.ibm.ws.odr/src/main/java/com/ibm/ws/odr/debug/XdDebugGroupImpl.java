/*
 * Holds a debug group's name, set once at construction and returned by both getName and toString.
 */
package com.ibm.ws.odr.debug;

import com.ibm.wsspi.odr.XdDebugGroup;

public class XdDebugGroupImpl implements XdDebugGroup {

    private final String name;

    public XdDebugGroupImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
