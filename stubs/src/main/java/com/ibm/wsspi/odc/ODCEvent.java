/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): a change of an ODC tree, delivered to the listeners
   interested in its event type. */
package com.ibm.wsspi.odc;

public abstract class ODCEvent {
    private final ODCEventType eventType;

    protected ODCEvent(ODCEventType eventType) {
        this.eventType = eventType;
    }

    public ODCEventType getEventType() {
        return eventType;
    }
}
