/* Stand-in for WebSphere's OperandContext (com.ibm.wsspi.expr.operand): one reference to an operand in a rule, with
 * its $-parameters, e.g. header$Host gives the field values {"Host"}. */
package com.ibm.wsspi.expr.operand;

public class OperandContext {
    private final String name;
    private final Object[] fieldValues;

    public OperandContext(String name, Object[] fieldValues) {
        this.name = name;
        this.fieldValues = fieldValues;
    }

    public Object[] getFieldValues() {
        return fieldValues;
    }

    /** The reference as a rule writes it: name$param..., a parameter quoted when it is not a plain word. */
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        for (Object value : fieldValues) {
            String s = String.valueOf(value);
            sb.append('$');
            if (s.matches("[A-Za-z0-9_.\\-]+")) sb.append(s);
            else sb.append('\'').append(s.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }
}
