/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): the type of a node (cell, node, server, cluster ...);
   adding or removing a node of this type is an event of this type. */
package com.ibm.wsspi.odc;

public class ODCNodeType extends ODCEventType {
    public ODCNodeType(String name) {
        super(name);
    }
}
