/* Stand-in for WebSphere's expression Rules (com.ibm.wsspi.expr): an ordered list of rules of one language; getValue
 * gives the value of the first rule whose condition holds for the object (a rule without expression always holds),
 * or null. */
package com.ibm.wsspi.expr;

import com.ibm.ws.expr.RuleParser;
import com.ibm.wsspi.classify.RuleParserException;
import com.ibm.wsspi.expr.core.BooleanExpression;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Rules {
    private final Language language;
    private final List<Rule> rules = new CopyOnWriteArrayList<Rule>();

    Rules(Language language) {
        this.language = language;
    }

    /** Parses the expression (null or blank: always true) and appends the rule. */
    public void appendRule(String expression, Object result) throws RuleParserException {
        BooleanExpression condition = expression == null || expression.trim().length() == 0
            ? RuleParser.ALWAYS : language.createBooleanExpression(expression);
        rules.add(new Rule(condition, result));
    }

    /** The object may be an EvaluationContext already, or the object to evaluate against. */
    public Object getValue(Object object) throws Exception {
        EvaluationContext ec = object instanceof EvaluationContext ? (EvaluationContext) object : new EvaluationContext(object);
        for (Rule rule : rules) {
            if (rule.getCondition().evaluate(ec))
                return rule.getReturnValue();
        }
        return null;
    }

    public Rule[] getRules() {
        return rules.toArray(new Rule[0]);
    }
}
