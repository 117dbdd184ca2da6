/* Stand-in for WebSphere's StringArrayExpression (com.ibm.wsspi.expr.core): an operand's multi-valued value; a
 * comparison holds when it holds for some element. */
package com.ibm.wsspi.expr.core;

import com.ibm.wsspi.expr.EvaluationContext;
import com.ibm.wsspi.expr.operand.OperandContext;

public abstract class StringArrayExpression extends Expression {
    private final OperandContext operandContext;

    public StringArrayExpression(OperandContext operandContext) {
        this.operandContext = operandContext;
    }

    public abstract String[] evaluate(EvaluationContext context) throws Exception;

    public Object evaluateObject(EvaluationContext context) throws Exception {
        return evaluate(context);
    }

    public String toString() {
        return String.valueOf(operandContext);
    }
}
