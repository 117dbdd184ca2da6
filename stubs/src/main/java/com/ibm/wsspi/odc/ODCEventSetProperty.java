/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): a property of a node changed; the event type is the
   property descriptor. */
package com.ibm.wsspi.odc;

public class ODCEventSetProperty extends ODCEvent {
    private final ODCNode node;
    private final Object oldValue;
    private final Object newValue;

    ODCEventSetProperty(ODCNode node, ODCPropertyDescriptor descriptor, Object oldValue, Object newValue) {
        super(descriptor);
        this.node = node;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ODCNode getNode() {
        return node;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public String toString() {
        return "ODCEventSetProperty[" + getEventType() + " of " + node + ": " + oldValue + " -> " + newValue + "]";
    }
}
