/* Stand-in for WebSphere's expression base type (com.ibm.wsspi.expr.core.Expression): an operand value, a literal or a
 * condition. A literal's toString() is the literal as written (strings quoted), as operands' validateInput reads it. */
package com.ibm.wsspi.expr.core;

import com.ibm.wsspi.expr.EvaluationContext;

public abstract class Expression {

    /** The value for the engine's comparisons: String, Integer, String[], Long/Double (literals) or Boolean. */
    public abstract Object evaluateObject(EvaluationContext context) throws Exception;
}
