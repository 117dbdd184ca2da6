/* Stand-in for WebSphere's first-failure data capture (com.ibm.ws.ffdc.FFDCFilter): records an incident, the
 * exception with its source and probe id, on the log (System.out). */
package com.ibm.ws.ffdc;

public class FFDCFilter {
    public static void processException(Throwable th, String sourceId, String probeId, Object callerThis) {
        System.out.println("FFDC incident: source=" + sourceId + " probe=" + probeId + " exception=" + th);
    }
}
