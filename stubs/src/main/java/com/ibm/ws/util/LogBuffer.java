/* Stand-in for WebSphere's chaining text buffer (com.ibm.ws.util.LogBuffer): text added piece by piece, new lines
 * begun at the current indentation. */
package com.ibm.ws.util;

public class LogBuffer {
    private final StringBuilder text = new StringBuilder();
    private String indent = "";
    private boolean lineStart = true;

    public LogBuffer add(Object o) {
        if (lineStart) text.append(indent);
        lineStart = false;
        text.append(o);
        return this;
    }

    public LogBuffer nl() {
        text.append('\n');
        lineStart = true;
        return this;
    }

    public LogBuffer indent() {
        indent += "    ";
        return this;
    }

    public LogBuffer unindent() {
        indent = indent.substring(Math.min(4, indent.length()));
        return this;
    }

    public String toString() {
        return text.toString();
    }
}
