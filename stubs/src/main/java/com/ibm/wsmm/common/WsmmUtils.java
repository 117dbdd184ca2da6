/* Stand-in for WSMM's utilities (com.ibm.wsmm.common.WsmmUtils): formatting for messages, a lookup over two
 * parallel lists and growing arrays. */
package com.ibm.wsmm.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WsmmUtils {
    // the exception and its causes, for a log message
    public static String fmt(Throwable t) {
        if (t == null) return "null";
        StringBuilder sb = new StringBuilder(t.toString());
        for (Throwable c = t.getCause(); c != null && c != t; c = c.getCause()) sb.append("; caused by ").append(c);
        return sb.toString();
    }

    // the index i where a[i] equals x and b[i] equals y, or -1
    public static int indexOf(List a, List b, Object x, Object y) {
        int n = Math.min(a.size(), b.size());
        for (int i = 0; i < n; i++) {
            if (equal(a.get(i), x) && equal(b.get(i), y)) return i;
        }
        return -1;
    }

    private static boolean equal(Object o, Object p) {
        return o == null ? p == null : o.equals(p);
    }

    // an array of length n holding the old elements that fit, or none when discard is set
    public static int[] realloc(int[] old, int n, boolean discard) {
        int[] a = new int[n];
        if (!discard) System.arraycopy(old, 0, a, 0, Math.min(old.length, n));
        return a;
    }

    public static long[] realloc(long[] old, int n, boolean discard) {
        long[] a = new long[n];
        if (!discard) System.arraycopy(old, 0, a, 0, Math.min(old.length, n));
        return a;
    }

    public static String fmtTime(long ms) {
        return ms <= 0 ? String.valueOf(ms) : new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(ms));
    }
}
