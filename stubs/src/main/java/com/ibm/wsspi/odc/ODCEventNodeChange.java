/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): a node added or removed; the event type is the node's type. */
package com.ibm.wsspi.odc;

public class ODCEventNodeChange extends ODCEvent {
    private final ODCNode node;
    private final boolean add;

    ODCEventNodeChange(ODCNode node, boolean add) {
        super(node.getType());
        this.node = node;
        this.add = add;
    }

    public ODCNode getNode() {
        return node;
    }

    public boolean isAdd() {
        return add;
    }

    public String toString() {
        return "ODCEventNodeChange[" + (add ? "add " : "remove ") + node + "]";
    }
}
