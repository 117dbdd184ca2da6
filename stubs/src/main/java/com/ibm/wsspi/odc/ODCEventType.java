/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): what an event is about. Node types, property descriptors and
   edge types are event types; listeners name them in interestEventTypes and compare them by identity. */
package com.ibm.wsspi.odc;

public abstract class ODCEventType {
    private final String name;

    protected ODCEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
