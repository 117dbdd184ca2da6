/* Stand-in for the ODC's utilities (com.ibm.ws.odc.util.Util): whether this process is an On Demand Router. */
package com.ibm.ws.odc.util;

public class Util {
    public static boolean isODR() {
        return com.ibm.ws.odc.nd.util.Util.isODR();
    }
}
