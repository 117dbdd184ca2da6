/* Stand-in for WebSphere XD's enablement flag (com.ibm.ws.xd.util.XD): the system property was.xd.enabled. */
package com.ibm.ws.xd.util;

public class XD {
    public static boolean isEnabled() {
        return Boolean.getBoolean("was.xd.enabled");
    }
}
