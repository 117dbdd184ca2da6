/* Stand-in for WebSphere's expression Rule (com.ibm.wsspi.expr): a condition and the value it gives when it matches. */
package com.ibm.wsspi.expr;

import com.ibm.wsspi.expr.core.BooleanExpression;

public class Rule {
    private final BooleanExpression condition;
    private final Object returnValue;

    Rule(BooleanExpression condition, Object returnValue) {
        this.condition = condition;
        this.returnValue = returnValue;
    }

    public BooleanExpression getCondition() {
        return condition;
    }

    public Object getReturnValue() {
        return returnValue;
    }
}
