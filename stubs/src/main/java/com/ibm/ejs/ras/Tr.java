/* Stand-in for WebSphere's trace and message log (com.ibm.ejs.ras.Tr): messages named by key are looked up in the
 * bundle given to register and formatted with their arguments (a key the bundle lacks prints as is, followed by its
 * arguments); info, warning and error always reach the log (System.out), entry, exit, debug and event only where the
 * trace specification turns them on for the component (see TraceComponent). */
package com.ibm.ejs.ras;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Tr {
    public static TraceComponent register(Class c, String group, String bundle) {
        return new TraceComponent(c.getName(), group, bundle);
    }

    public static TraceComponent register(String name, String group, String bundle) {
        return new TraceComponent(name, group, bundle);
    }

    public static void entry(TraceComponent tc, String method) {
        entry(tc, method, null);
    }

    public static void entry(TraceComponent tc, String method, Object data) {
        if (tc.isEntryEnabled()) log(tc, '>', method + " Entry" + text(data));
    }

    public static void exit(TraceComponent tc, String method) {
        exit(tc, method, null);
    }

    public static void exit(TraceComponent tc, String method, Object data) {
        if (tc.isEntryEnabled()) log(tc, '<', method + " Exit" + text(data));
    }

    public static void debug(TraceComponent tc, String msg) {
        debug(tc, msg, null);
    }

    public static void debug(TraceComponent tc, String msg, Object data) {
        if (tc.isDebugEnabled()) log(tc, 'D', msg + text(data));
    }

    public static void event(TraceComponent tc, String msg) {
        if (tc.isEventEnabled()) log(tc, '1', msg);
    }

    public static void info(TraceComponent tc, String key) {
        info(tc, key, null);
    }

    public static void info(TraceComponent tc, String key, Object args) {
        log(tc, 'I', message(tc, key, args));
    }

    public static void warning(TraceComponent tc, String key) {
        warning(tc, key, null);
    }

    public static void warning(TraceComponent tc, String key, Object args) {
        log(tc, 'W', message(tc, key, args));
    }

    public static void error(TraceComponent tc, String key) {
        error(tc, key, null);
    }

    public static void error(TraceComponent tc, String key, Object args) {
        log(tc, 'E', message(tc, key, args));
    }

    private static Object[] args(Object data) {
        if (data == null) return new Object[0];
        return data instanceof Object[] ? (Object[]) data : new Object[] { data };
    }

    private static String text(Object data) {
        return data == null ? "" : " " + Arrays.deepToString(args(data));
    }

    private static String message(TraceComponent tc, String key, Object data) {
        String pattern = tc.getMessage(key);
        if (pattern == null) return key + text(data);
        return MessageFormat.format(pattern, args(data));
    }

    private static void log(TraceComponent tc, char type, String msg) {
        String name = tc.getName().substring(tc.getName().lastIndexOf('.') + 1);
        System.out.println("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "] "
                + Thread.currentThread().getName() + " " + name + " " + type + " " + msg);
    }
}
