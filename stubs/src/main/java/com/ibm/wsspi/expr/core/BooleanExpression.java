/* Stand-in for WebSphere's BooleanExpression (com.ibm.wsspi.expr.core): a parsed condition. Its toString() is a
 * normalized rendering of the parsed expression, the same for the same text (callers use it in map keys). */
package com.ibm.wsspi.expr.core;

import com.ibm.wsspi.expr.EvaluationContext;

public abstract class BooleanExpression extends Expression {

    public abstract boolean evaluate(EvaluationContext context) throws Exception;

    /** The target may be an EvaluationContext already, or the object to evaluate against. */
    public boolean getBoolean(Object target) throws Exception {
        return evaluate(target instanceof EvaluationContext ? (EvaluationContext) target : new EvaluationContext(target));
    }

    public Object evaluateObject(EvaluationContext context) throws Exception {
        return Boolean.valueOf(evaluate(context));
    }
}
