/* Stand-in for WebSphere's expression language (com.ibm.wsspi.expr.Language): a named set of operands that rules and
 * boolean expressions are parsed against (grammar: com.ibm.ws.expr.RuleParser), plus named per-evaluation property
 * slots. */
package com.ibm.wsspi.expr;

import com.ibm.ws.expr.RuleParser;
import com.ibm.wsspi.classify.RuleParserException;
import com.ibm.wsspi.expr.core.BooleanExpression;
import com.ibm.wsspi.expr.operand.Operand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private final String name;
    private final Map<String, Operand> operands = new ConcurrentHashMap<String, Operand>();
    private final List<String> properties = new ArrayList<String>();

    Language(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds an operand; operand names are looked up without regard to case. */
    public void registerOperand(Operand operand) {
        if (operands.putIfAbsent(key(operand.getName()), operand) != null)
            throw new IllegalArgumentException("operand '" + operand.getName() + "' already registered in language " + name);
    }

    public Operand getOperand(String operandName) {
        return operands.get(key(operandName));
    }

    /** The index of the named per-evaluation property slot (EvaluationContext.getProperty/setProperty). */
    public synchronized int getPropertyIndex(String propertyName) {
        int i = properties.indexOf(propertyName);
        if (i < 0) {
            properties.add(propertyName);
            i = properties.size() - 1;
        }
        return i;
    }

    public BooleanExpression createBooleanExpression(String expression) throws RuleParserException {
        return RuleParser.parse(this, expression);
    }

    public Rules createRules() {
        return new Rules(this);
    }

    public String toString() {
        return name;
    }

    private static String key(String operandName) {
        return operandName.toLowerCase(Locale.ROOT);
    }
}
