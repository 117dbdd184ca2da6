/* Stand-in for WebSphere's expression language manager (com.ibm.wsspi.expr.LanguageManager): makes languages and the
 * descriptions of their operands and selectable values. */
package com.ibm.wsspi.expr;

import com.ibm.wsspi.expr.core.DisplayNameResolver;
import com.ibm.wsspi.expr.operand.OperandInfo;
import com.ibm.wsspi.expr.operand.SelectableValue;

public class LanguageManager {

    LanguageManager() {
    }

    public Language createLanguage(String name) {
        return new Language(name);
    }

    public OperandInfo createOperandInfo(String name, String displayKey, DisplayNameResolver resolver,
                                         String descriptionKey, SelectableValue[] values) {
        return new OperandInfo(name, displayKey, resolver, descriptionKey, values);
    }

    public SelectableValue createSelectableValue(String value, String displayKey, DisplayNameResolver resolver) {
        return new SelectableValue(value, displayKey, resolver);
    }
}
