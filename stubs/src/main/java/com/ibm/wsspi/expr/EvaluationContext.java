/* Stand-in for WebSphere's EvaluationContext (com.ibm.wsspi.expr): the object one evaluation runs against, and the
 * per-evaluation property slots that operands use as a cache (indexes from Language.getPropertyIndex). */
package com.ibm.wsspi.expr;

public class EvaluationContext {
    private final Object object;
    private Object[] properties = new Object[0];

    public EvaluationContext(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public Object getProperty(int index) {
        return index < properties.length ? properties[index] : null;
    }

    public void setProperty(int index, Object value) {
        if (index >= properties.length) {
            Object[] grown = new Object[index + 1];
            System.arraycopy(properties, 0, grown, 0, properties.length);
            properties = grown;
        }
        properties[index] = value;
    }
}
