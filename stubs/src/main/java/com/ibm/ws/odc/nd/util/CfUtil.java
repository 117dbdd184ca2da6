/* Stand-in for WebSphere's channel framework utilities of the ODC (com.ibm.ws.odc.nd.util.CfUtil): the table of the
 * transport protocols a server's inbound chains carry - 0 sipu (SIP over UDP), 1 sip (TCP), 2 sips (TLS), 3 http,
 * 4 https - and the protocol of an end point, read from the end point itself. */
package com.ibm.ws.odc.nd.util;

import com.ibm.wsspi.channel.framework.CFEndPoint;

public class CfUtil {
    private static final String[] PROTOCOLS = { "sipu", "sip", "sips", "http", "https" };
    // transport of each protocol: 0 UDP, 1 TCP, 2 TLS
    private static final int[] TRANSPORTS = { 0, 1, 2, 1, 2 };

    public static int getNumProtocols() {
        return PROTOCOLS.length;
    }

    public static String getProtocolName(int index) {
        return PROTOCOLS[index];
    }

    public static int getProtocolIndexForProtocolName(String name) {
        for (int i = 0; i < PROTOCOLS.length; i++) {
            if (PROTOCOLS[i].equalsIgnoreCase(name)) return i;
        }
        throw new IllegalArgumentException("unknown protocol: " + name);
    }

    public static int getProtocolIndex(CFEndPoint endPoint) {
        return getProtocolIndexForProtocolName(endPoint.getProtocol());
    }

    public static String getProtocolName(CFEndPoint endPoint) {
        return PROTOCOLS[getProtocolIndex(endPoint)];
    }

    public static int getTransportType(CFEndPoint endPoint) {
        return TRANSPORTS[getProtocolIndex(endPoint)];
    }
}
