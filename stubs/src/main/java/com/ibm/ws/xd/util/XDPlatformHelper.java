/* Stand-in for WebSphere XD's platform helper (com.ibm.ws.xd.util.XDPlatformHelper): the platform is a setting of the
 * process, the system properties was.zos and was.zos.controlRegion. */
package com.ibm.ws.xd.util;

public class XDPlatformHelper {
    public static boolean isZOS() {
        return Boolean.getBoolean("was.zos");
    }

    public static boolean isZOSControlRegion() {
        return isZOS() && Boolean.getBoolean("was.zos.controlRegion");
    }
}
