/* Stand-in for the common base of WebSphere's operand types (com.ibm.wsspi.expr.operand): a named operand that makes
 * the expression giving its value for one operand reference, and validates the literals it is compared with. */
package com.ibm.wsspi.expr.operand;

import com.ibm.wsspi.expr.core.Expression;
import com.ibm.wsspi.expr.operator.Operator;

public abstract class Operand {
    private final OperandInfo info;

    protected Operand(OperandInfo info) {
        this.info = info;
    }

    protected Operand(String name) {
        this(new OperandInfo(name, null, null, null, null));
    }

    public String getName() {
        return info.getName();
    }

    /** Called by the parser for each literal the operand is compared with; false or an exception rejects the rule. */
    public boolean validateInput(Operator operator, Expression expression) throws Exception {
        return true;
    }

    /** The expression for one reference to this operand (its $-parameters in the context). */
    public abstract Expression createOperandExpression(OperandContext operandContext) throws Exception;

    public String toString() {
        return getName();
    }
}
