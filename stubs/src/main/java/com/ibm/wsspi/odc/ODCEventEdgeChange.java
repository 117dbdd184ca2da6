/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): a link between two nodes added or removed; the event type is the
   edge type, the source and destination nodes follow its direction. */
package com.ibm.wsspi.odc;

public class ODCEventEdgeChange extends ODCEvent {
    private final ODCNode src;
    private final ODCNode dst;
    private final boolean add;

    ODCEventEdgeChange(ODCEdgeType edgeType, ODCNode src, ODCNode dst, boolean add) {
        super(edgeType);
        this.src = src;
        this.dst = dst;
        this.add = add;
    }

    public ODCNode getSrcNode() {
        return src;
    }

    public ODCNode getDstNode() {
        return dst;
    }

    public boolean isAdd() {
        return add;
    }

    public String toString() {
        return "ODCEventEdgeChange[" + (add ? "add " : "remove ") + src + " -> " + dst + "]";
    }
}
