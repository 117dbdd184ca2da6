/* Stand-in for WebSphere's StringExpression (com.ibm.wsspi.expr.core): an operand's string value. An operand that
 * returns ANY satisfies every comparison; null satisfies none. */
package com.ibm.wsspi.expr.core;

import com.ibm.wsspi.expr.EvaluationContext;
import com.ibm.wsspi.expr.operand.OperandContext;

public abstract class StringExpression extends Expression {
    public static final String ANY = "matches any comparison";

    private final OperandContext operandContext;

    public StringExpression(OperandContext operandContext) {
        this.operandContext = operandContext;
    }

    public abstract String evaluate(EvaluationContext context) throws Exception;

    public Object evaluateObject(EvaluationContext context) throws Exception {
        return evaluate(context);
    }

    public String toString() {
        return String.valueOf(operandContext);
    }
}
