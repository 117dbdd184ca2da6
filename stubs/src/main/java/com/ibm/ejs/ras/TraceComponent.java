/* Stand-in for WebSphere's trace handle (com.ibm.ejs.ras.TraceComponent): one per registered class or name, with its
 * group and message bundle; which levels are on comes from the trace specification in the system property
 * com.ibm.ejs.ras.trace, e.g. "com.ibm.ws.odr.*=all:ARFM=debug" (clauses pattern=level, the last match wins;
 * levels off, info, event, entryExit, debug, all). */
package com.ibm.ejs.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TraceComponent {
    static final int OFF = 0, INFO = 1, EVENT = 2, ENTRY = 3, DEBUG = 4;

    private final String name;
    private final String group;
    private final String bundleName;
    private String spec;
    private int level = INFO;

    TraceComponent(String name, String group, String bundleName) {
        this.name = name;
        this.group = group;
        this.bundleName = bundleName;
    }

    public String getName() {
        return name;
    }

    public boolean isEntryEnabled() {
        return level() >= ENTRY;
    }

    public boolean isDebugEnabled() {
        return level() >= DEBUG;
    }

    public boolean isEventEnabled() {
        return level() >= EVENT;
    }

    public boolean isInfoEnabled() {
        return level() >= INFO;
    }

    /** The text of a message key in this component's bundle, or null where the bundle lacks it. */
    String getMessage(String key) {
        if (bundleName == null) return null;
        try {
            return ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private synchronized int level() {
        String current = System.getProperty("com.ibm.ejs.ras.trace", "*=info");
        if (!current.equals(spec)) {
            spec = current;
            level = INFO;
            for (String clause : current.split(":")) {
                int eq = clause.indexOf('=');
                if (eq > 0 && (matches(clause.substring(0, eq).trim(), name) || matches(clause.substring(0, eq).trim(), group))) {
                    level = toLevel(clause.substring(eq + 1).trim());
                }
            }
        }
        return level;
    }

    private static boolean matches(String pattern, String s) {
        if (s == null) return false;
        if (pattern.endsWith("*")) return s.startsWith(pattern.substring(0, pattern.length() - 1));
        return s.equals(pattern);
    }

    private static int toLevel(String s) {
        if (s.equals("all") || s.equals("debug") || s.equals("finest")) return DEBUG;
        if (s.equals("entryExit") || s.equals("finer")) return ENTRY;
        if (s.equals("event") || s.equals("fine")) return EVENT;
        if (s.equals("off")) return OFF;
        return INFO;
    }
}
