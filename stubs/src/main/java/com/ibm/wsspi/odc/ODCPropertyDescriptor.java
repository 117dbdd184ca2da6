/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): a typed property of the nodes of one node type;
   setting it is an event of this type. */
package com.ibm.wsspi.odc;

public class ODCPropertyDescriptor extends ODCEventType {
    private final ODCNodeType nodeType;
    private final Class<?> valueType;

    public ODCPropertyDescriptor(String name, ODCNodeType nodeType, Class<?> valueType) {
        super(name);
        this.nodeType = nodeType;
        this.valueType = valueType;
    }

    ODCNodeType getNodeType() {
        return nodeType;
    }

    Class<?> getValueType() {
        return valueType;
    }
}
