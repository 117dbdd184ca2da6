/* Stand-in for WebSphere XD's internal ODC helper (com.ibm.ws.xd.odc.XDODCHelper): holds the process's one helper,
 * which the SPI helpers (com.ibm.wsspi.odc.xd.XDODCHelper.getXdInstance, ODCHelper.getInstance) hand out too. */
package com.ibm.ws.xd.odc;

public class XDODCHelper extends com.ibm.wsspi.odc.xd.XDODCHelper {
    private static final XDODCHelper instance = new XDODCHelper();

    private XDODCHelper() {
    }

    public static XDODCHelper getXDInstance() {
        return instance;
    }
}
