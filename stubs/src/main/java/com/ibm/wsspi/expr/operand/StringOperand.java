/* Stand-in for WebSphere's StringOperand (com.ibm.wsspi.expr.operand): an operand with a string value. */
package com.ibm.wsspi.expr.operand;

import com.ibm.wsspi.expr.core.Expression;
import com.ibm.wsspi.expr.core.StringExpression;

/**
 * createOperandExpression passes the context to the subclass's createStringExpression and returns
 * its result.
 */
public abstract class StringOperand extends Operand {

    public StringOperand(OperandInfo info) {
        super(info);
    }

    public StringOperand(String name) {
        super(name);
    }

    protected abstract StringExpression createStringExpression(OperandContext operandContext) throws Exception;

    public Expression createOperandExpression(OperandContext operandContext) throws Exception {
        return createStringExpression(operandContext);
    }
}
