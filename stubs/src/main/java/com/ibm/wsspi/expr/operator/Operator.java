/* Stand-in for WebSphere's expression Operator (com.ibm.wsspi.expr.operator): a comparison of an operand value with
 * the prepared right-hand side (a literal value, a list of them, or a compiled pattern). */
package com.ibm.wsspi.expr.operator;

public abstract class Operator {
    private final String name;

    protected Operator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** value is a single (non-null) operand value; argument is what the parser prepared for this operator. */
    public abstract boolean apply(Object value, Object argument);

    public String toString() {
        return name;
    }
}
