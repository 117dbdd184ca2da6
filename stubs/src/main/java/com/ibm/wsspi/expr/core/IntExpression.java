/* Stand-in for WebSphere's IntExpression (com.ibm.wsspi.expr.core): an operand's int value. */
package com.ibm.wsspi.expr.core;

import com.ibm.wsspi.expr.EvaluationContext;
import com.ibm.wsspi.expr.operand.OperandContext;

public abstract class IntExpression extends Expression {
    private final OperandContext operandContext;

    public IntExpression(OperandContext operandContext) {
        this.operandContext = operandContext;
    }

    public abstract int evaluate(EvaluationContext context) throws Exception;

    public Object evaluateObject(EvaluationContext context) throws Exception {
        return Integer.valueOf(evaluate(context));
    }

    public String toString() {
        return String.valueOf(operandContext);
    }
}
