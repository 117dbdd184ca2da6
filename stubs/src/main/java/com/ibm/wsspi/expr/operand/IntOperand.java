/* Stand-in for WebSphere's IntOperand (com.ibm.wsspi.expr.operand): an operand with an int value. */
package com.ibm.wsspi.expr.operand;

import com.ibm.wsspi.expr.core.Expression;
import com.ibm.wsspi.expr.core.IntExpression;

public abstract class IntOperand extends Operand {

    public IntOperand(String name) {
        super(name);
    }

    protected abstract IntExpression createIntExpression(OperandContext operandContext) throws Exception;

    public Expression createOperandExpression(OperandContext operandContext) throws Exception {
        return createIntExpression(operandContext);
    }
}
