/* Stand-in for WebSphere's OperandInfo (com.ibm.wsspi.expr.operand): an operand's name with the keys and values an
 * administrative console would show for it. */
package com.ibm.wsspi.expr.operand;

import com.ibm.wsspi.expr.core.DisplayNameResolver;

public class OperandInfo {
    private final String name;
    private final String displayKey;
    private final DisplayNameResolver resolver;
    private final String descriptionKey;
    private final SelectableValue[] values;

    public OperandInfo(String name, String displayKey, DisplayNameResolver resolver, String descriptionKey,
                       SelectableValue[] values) {
        this.name = name;
        this.displayKey = displayKey;
        this.resolver = resolver;
        this.descriptionKey = descriptionKey;
        this.values = values;
    }

    public String getName() {
        return name;
    }
}
