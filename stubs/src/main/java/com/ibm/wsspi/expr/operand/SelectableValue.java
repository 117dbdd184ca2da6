/* Stand-in for WebSphere's SelectableValue (com.ibm.wsspi.expr.operand): one of the values an operand offers. */
package com.ibm.wsspi.expr.operand;

import com.ibm.wsspi.expr.core.DisplayNameResolver;

public class SelectableValue {
    private final String value;
    private final String displayKey;
    private final DisplayNameResolver resolver;

    public SelectableValue(String value, String displayKey, DisplayNameResolver resolver) {
        this.value = value;
        this.displayKey = displayKey;
        this.resolver = resolver;
    }

    public String getValue() {
        return value;
    }
}
