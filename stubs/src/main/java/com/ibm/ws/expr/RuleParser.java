/* Stand-in for the rule parser of WebSphere's expression engine: a recursive-descent parser for the rule grammar,
 * building BooleanExpression trees over a Language's operands.
 *   expr       := and (OR and)*
 *   and        := not (AND not)*
 *   not        := NOT not | '(' expr ')' | comparison
 *   comparison := operand ( (=|<>|<|>|<=|>=) literal | [NOT] LIKE literal | [NOT] IN '(' literal (',' literal)* ')'
 *                         | containsMatch literal )
 *   operand    := name ('$' (word | 'quoted'))*          literal := 'quoted string' | number
 * Keywords are case-insensitive. LIKE: % any run, _ any one character; containsMatch: * any run. A syntax error, an
 * unknown operand or a literal its operand's validateInput rejects is a RuleParserException. Evaluation: null
 * operand values satisfy no comparison, StringExpression.ANY every comparison, a String[] value a comparison that
 * holds for some element; numbers compare numerically. */
package com.ibm.ws.expr;

import com.ibm.wsspi.classify.RuleParserException;
import com.ibm.wsspi.expr.EvaluationContext;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.expr.core.BooleanExpression;
import com.ibm.wsspi.expr.core.Expression;
import com.ibm.wsspi.expr.core.StringExpression;
import com.ibm.wsspi.expr.operand.Operand;
import com.ibm.wsspi.expr.operand.OperandContext;
import com.ibm.wsspi.expr.operator.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class RuleParser {

    /** The condition of a rule without expression. */
    public static final BooleanExpression ALWAYS = new BooleanExpression() {
        public boolean evaluate(EvaluationContext context) {
            return true;
        }
        public String toString() {
            return "TRUE";
        }
    };

    private static final int EOF = 0, WORD = 1, STRING = 2, NUMBER = 3, SYMBOL = 4;

    private final Language language;
    private final String text;
    private int pos;
    private int kind;
    private int start;
    private String token;                          // word, symbol, or literal source text
    private Object value;                          // literal value
    private List<String> params = new ArrayList<String>();

    private RuleParser(Language language, String text) {
        this.language = language;
        this.text = text;
    }

    public static BooleanExpression parse(Language language, String text) throws RuleParserException {
        if (text == null)
            throw new RuleParserException("no expression", "rule.parser.syntax.error");
        RuleParser p = new RuleParser(language, text);
        p.next();
        BooleanExpression e = p.or();
        if (p.kind != EOF)
            throw p.syntax("unexpected '" + p.token + "'");
        return e;
    }

    // ---- grammar ----

    private BooleanExpression or() throws RuleParserException {
        List<BooleanExpression> list = new ArrayList<BooleanExpression>();
        list.add(and());
        while (keyword("OR")) {
            next();
            list.add(and());
        }
        return list.size() == 1 ? list.get(0) : new Junction(list, false);
    }

    private BooleanExpression and() throws RuleParserException {
        List<BooleanExpression> list = new ArrayList<BooleanExpression>();
        list.add(not());
        while (keyword("AND")) {
            next();
            list.add(not());
        }
        return list.size() == 1 ? list.get(0) : new Junction(list, true);
    }

    private BooleanExpression not() throws RuleParserException {
        if (keyword("NOT")) {
            next();
            return new Not(not());
        }
        if (symbol("(")) {
            next();
            BooleanExpression e = or();
            expect(")");
            return e;
        }
        return comparison();
    }

    private BooleanExpression comparison() throws RuleParserException {
        if (kind != WORD || isKeyword())
            throw syntax(kind == EOF ? "operand expected at end" : "operand expected at '" + token + "'");
        Operand operand = language.getOperand(token);
        if (operand == null)
            throw new RuleParserException("unknown operand '" + token + "' in language " + language + ": " + text,
                                          "rule.parser.unknown.operand");
        Expression operandExpr;
        try {
            operandExpr = operand.createOperandExpression(new OperandContext(operand.getName(), params.toArray()));
        } catch (Exception e) {
            throw rejected("operand '" + token + "': " + e, "rule.parser.invalid.operand", e);
        }
        next();

        boolean negate = false;
        if (keyword("NOT")) {
            negate = true;
            next();
            if (!keyword("LIKE") && !keyword("IN"))
                throw syntax("LIKE or IN expected after NOT");
        }
        Operator op;
        Object argument;
        String argumentText;
        if (keyword("LIKE") || keyword("containsMatch")) {
            op = keyword("LIKE") ? LIKE : CONTAINS_MATCH;
            next();
            Literal literal = literal(operand, op);
            argument = pattern(String.valueOf(literal.value), op == LIKE);
            argumentText = literal.toString();
        } else if (keyword("IN")) {
            op = IN;
            next();
            expect("(");
            List<Object> values = new ArrayList<Object>();
            StringBuilder sb = new StringBuilder("(");
            do {
                if (values.size() > 0) {
                    next();
                    sb.append(", ");
                }
                Literal literal = literal(operand, op);
                values.add(literal.value);
                sb.append(literal);
            } while (symbol(","));
            expect(")");
            argument = values;
            argumentText = sb.append(")").toString();
        } else if (kind == SYMBOL && (op = relational(token)) != null) {
            next();
            Literal literal = literal(operand, op);
            argument = literal.value;
            argumentText = literal.toString();
        } else {
            throw syntax(kind == EOF ? "operator expected at end" : "operator expected at '" + token + "'");
        }
        BooleanExpression c = new Comparison(operandExpr, op, argument, argumentText);
        return negate ? new Not(c) : c;
    }

    private Literal literal(Operand operand, Operator op) throws RuleParserException {
        if (kind != STRING && kind != NUMBER)
            throw syntax(kind == EOF ? "literal expected at end" : "literal expected at '" + token + "'");
        Literal literal = new Literal(value, token);
        boolean valid;
        try {
            valid = operand.validateInput(op, literal);
        } catch (RuleParserException e) {
            throw e;
        } catch (Exception e) {
            throw rejected("invalid value " + literal + " for " + operand + ": " + e, "rule.parser.invalid.value", e);
        }
        if (!valid)
            throw new RuleParserException("invalid value " + literal + " for " + operand + ": " + text, "rule.parser.invalid.value");
        next();
        return literal;
    }

    private void expect(String symbol) throws RuleParserException {
        if (!symbol(symbol))
            throw syntax("'" + symbol + "' expected" + (kind == EOF ? " at end" : " at '" + token + "'"));
        next();
    }

    private boolean keyword(String word) {
        return kind == WORD && params.isEmpty() && token.equalsIgnoreCase(word);
    }

    private boolean isKeyword() {
        return keyword("AND") || keyword("OR") || keyword("NOT") || keyword("LIKE") || keyword("IN") || keyword("containsMatch");
    }

    private boolean symbol(String s) {
        return kind == SYMBOL && token.equals(s);
    }

    private RuleParserException syntax(String what) {
        return new RuleParserException(what + " (position " + start + ") in: " + text, "rule.parser.syntax.error");
    }

    private static RuleParserException rejected(String message, String key, Exception cause) {
        RuleParserException e = new RuleParserException(message, key);
        e.initCause(cause);
        return e;
    }

    // ---- tokens ----

    private void next() throws RuleParserException {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
        start = pos;
        params = new ArrayList<String>();
        value = null;
        if (pos >= text.length()) {
            kind = EOF;
            token = "";
            return;
        }
        char c = text.charAt(pos);
        if (c == '\'') {
            kind = STRING;
            value = quoted();
            token = text.substring(start, pos);
        } else if (Character.isDigit(c) || (c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
            kind = NUMBER;
            pos++;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            token = text.substring(start, pos);
            try {
                value = token.indexOf('.') < 0 ? (Object) Long.valueOf(token) : (Object) Double.valueOf(token);
            } catch (NumberFormatException e) {
                throw syntax("bad number '" + token + "'");
            }
        } else if (Character.isLetter(c) || c == '_') {
            kind = WORD;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.'))
                pos++;
            token = text.substring(start, pos);
            while (pos < text.length() && text.charAt(pos) == '$') {
                pos++;
                if (pos < text.length() && text.charAt(pos) == '\'') {
                    params.add(quoted());
                } else {
                    int p = pos;
                    while (pos < text.length() && " \t\r\n()',=<>$".indexOf(text.charAt(pos)) < 0)
                        pos++;
                    if (p == pos)
                        throw syntax("parameter expected after '$'");
                    params.add(text.substring(p, pos));
                }
            }
        } else {
            kind = SYMBOL;
            String two = text.startsWith("<>", pos) || text.startsWith("<=", pos) || text.startsWith(">=", pos)
                ? text.substring(pos, pos + 2) : null;
            token = two != null ? two : String.valueOf(c);
            pos += token.length();
            if ("()=<>,".indexOf(c) < 0)
                throw syntax("unexpected character '" + c + "'");
        }
    }

    private String quoted() throws RuleParserException {
        StringBuilder sb = new StringBuilder();
        int open = pos++;
        while (true) {
            if (pos >= text.length()) {
                start = open;
                throw syntax("unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '\'') {
                if (pos < text.length() && text.charAt(pos) == '\'') {
                    sb.append('\'');
                    pos++;
                } else {
                    return sb.toString();
                }
            } else {
                sb.append(c);
            }
        }
    }

    // ---- operators ----

    private static Operator relational(String symbol) {
        for (Operator op : RELATIONAL)
            if (op.getName().equals(symbol))
                return op;
        return null;
    }

    /** Compares numerically when both sides are numbers (or the literal reads as one), else as strings. */
    static int compare(Object value, Object literal) {
        if (value instanceof Number) {
            Double l = literal instanceof Number ? Double.valueOf(((Number) literal).doubleValue()) : parse(String.valueOf(literal));
            if (l != null)
                return Double.compare(((Number) value).doubleValue(), l);
        }
        return String.valueOf(value).compareTo(String.valueOf(literal));
    }

    private static Double parse(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Pattern pattern(String p, boolean like) {
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (like && c == '%' || !like && c == '*') re.append(".*");
            else if (like && c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    private static final Operator[] RELATIONAL = {
        new Operator("=") { public boolean apply(Object v, Object a) { return compare(v, a) == 0; } },
        new Operator("<>") { public boolean apply(Object v, Object a) { return compare(v, a) != 0; } },
        new Operator("<") { public boolean apply(Object v, Object a) { return compare(v, a) < 0; } },
        new Operator(">") { public boolean apply(Object v, Object a) { return compare(v, a) > 0; } },
        new Operator("<=") { public boolean apply(Object v, Object a) { return compare(v, a) <= 0; } },
        new Operator(">=") { public boolean apply(Object v, Object a) { return compare(v, a) >= 0; } },
    };

    private static final Operator LIKE = new Operator("LIKE") {
        public boolean apply(Object v, Object a) {
            return ((Pattern) a).matcher(String.valueOf(v)).matches();
        }
    };

    private static final Operator CONTAINS_MATCH = new Operator("containsMatch") {
        public boolean apply(Object v, Object a) {
            return ((Pattern) a).matcher(String.valueOf(v)).matches();
        }
    };

    private static final Operator IN = new Operator("IN") {
        public boolean apply(Object v, Object a) {
            for (Object item : (List<?>) a)
                if (compare(v, item) == 0)
                    return true;
            return false;
        }
    };

    // ---- expression nodes ----

    private static final class Literal extends Expression {
        final Object value;
        final String text;

        Literal(Object value, String text) {
            this.value = value;
            this.text = text;
        }

        public Object evaluateObject(EvaluationContext context) {
            return value;
        }

        public String toString() {
            return text;
        }
    }

    private static final class Comparison extends BooleanExpression {
        private final Expression operand;
        private final Operator op;
        private final Object argument;
        private final String argumentText;

        Comparison(Expression operand, Operator op, Object argument, String argumentText) {
            this.operand = operand;
            this.op = op;
            this.argument = argument;
            this.argumentText = argumentText;
        }

        public boolean evaluate(EvaluationContext context) throws Exception {
            Object v = operand.evaluateObject(context);
            if (v == StringExpression.ANY) return true;
            if (v == null) return false;
            if (v instanceof String[]) {
                for (String s : (String[]) v)
                    if (s != null && op.apply(s, argument))
                        return true;
                return false;
            }
            return op.apply(v, argument);
        }

        public String toString() {
            return operand + " " + op + " " + argumentText;
        }
    }

    private static final class Not extends BooleanExpression {
        private final BooleanExpression e;

        Not(BooleanExpression e) {
            this.e = e;
        }

        public boolean evaluate(EvaluationContext context) throws Exception {
            return !e.evaluate(context);
        }

        public String toString() {
            return "NOT " + (e instanceof Junction ? "(" + e + ")" : e.toString());
        }
    }

    private static final class Junction extends BooleanExpression {
        private final BooleanExpression[] terms;
        private final boolean and;

        Junction(List<BooleanExpression> terms, boolean and) {
            this.terms = terms.toArray(new BooleanExpression[0]);
            this.and = and;
        }

        public boolean evaluate(EvaluationContext context) throws Exception {
            for (BooleanExpression t : terms)
                if (t.evaluate(context) != and)
                    return !and;
            return and;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (BooleanExpression t : terms) {
                if (sb.length() > 0) sb.append(and ? " AND " : " OR ");
                boolean paren = t instanceof Junction;
                sb.append(paren ? "(" : "").append(t).append(paren ? ")" : "");
            }
            return sb.toString();
        }
    }
}
