/* Stand-in for WebSphere XD's utilities (com.ibm.ws.xd.util.XDUtil): stack traces as text. */
package com.ibm.ws.xd.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class XDUtil {
    public static String getStackTrace() {
        return getStackTrace(new Throwable("stack trace"));
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
