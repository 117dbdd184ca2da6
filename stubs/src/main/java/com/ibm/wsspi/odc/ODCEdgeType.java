/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): a kind of link between nodes of two types (cluster->webModule,
   server->cluster ...); adding or removing such a link is an event of this type. */
package com.ibm.wsspi.odc;

public class ODCEdgeType extends ODCEventType {
    private final ODCNodeType srcType;
    private final ODCNodeType dstType;

    ODCEdgeType(ODCNodeType srcType, ODCNodeType dstType) {
        super(srcType.getName() + "->" + dstType.getName());
        this.srcType = srcType;
        this.dstType = dstType;
    }

    ODCNodeType getSrcType() {
        return srcType;
    }

    ODCNodeType getDstType() {
        return dstType;
    }
}
