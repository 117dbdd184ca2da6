/* Stand-in for WebSphere's StringArrayOperand (com.ibm.wsspi.expr.operand): an operand with several string values. */
package com.ibm.wsspi.expr.operand;

import com.ibm.wsspi.expr.core.Expression;
import com.ibm.wsspi.expr.core.StringArrayExpression;

/**
 * createOperandExpression passes the context to the subclass's createStringArrayExpression and
 * returns its result.
 */
public abstract class StringArrayOperand extends Operand {

    public StringArrayOperand(OperandInfo info) {
        super(info);
    }

    public StringArrayOperand(String name) {
        super(name);
    }

    protected abstract StringArrayExpression createStringArrayExpression(OperandContext operandContext) throws Exception;

    public Expression createOperandExpression(OperandContext operandContext) throws Exception {
        return createStringArrayExpression(operandContext);
    }
}
