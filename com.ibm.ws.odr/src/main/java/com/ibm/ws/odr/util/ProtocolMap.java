package com.ibm.ws.odr.util;

import com.ibm.ws.odc.nd.util.CfUtil;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.sip.XdSipServiceContextImpl;
import com.ibm.wsspi.channel.framework.CFEndPoint;

public class ProtocolMap {
    //map of target protocols, by source protocol
    private static final int[] targetProtocolMap;

    //The default protocol setup is for the proxy and target servers
    //to use the same protocols. This static block reads the protocol.map
    //VM properties and updates the protocolMap to map source-to-target protocols.
    static {
        // Built once at class load. Each source protocol index maps to itself unless the VM
        // property protocol.map.<sourceName> names another protocol. For example, protocol.map.A=B
        // sends index(A) to index(B).
        int size = getNumProtocols();
        targetProtocolMap = new int[size];
        for (int i = 0; i < targetProtocolMap.length; i++) {
            String sProtocol = ProtocolMap.getProtocolName(i);
            String tProtocol = System.getProperty("protocol.map." + sProtocol);
            if (tProtocol == null) {
                targetProtocolMap[i] = i;
            } else {
                targetProtocolMap[i] = getProtocolIndex(tProtocol);
            }
        }
    }

    public String getTargetProtocolName(XdServiceContextImpl sc) throws Exception {
        return getProtocolName(getTargetProtocolIndex(sc));
    }

    //
    // static utilities
    //
    public static int getNumProtocols() {
        return CfUtil.getNumProtocols();
    }

    //Return the protocol index
    public static int getProtocolIndex(XdServiceContextImpl sc) throws Exception {
        if (sc instanceof XdSipServiceContextImpl) {
            // Only SIP contexts are supported. Their transport type is used directly as the index,
            // so it must be below getNumProtocols().
            return ((XdSipServiceContextImpl) sc).getSipProxyServiceContext().getTransportType();
        }
        // Every other context type is rejected with a checked Exception.
        throw new Exception("not supported for " + sc);
    }

    //Return the target protocol index
    public static int getTargetProtocolIndex(XdServiceContextImpl sc) throws Exception {
        int protocolIndex = getProtocolIndex(sc);
        // An index outside the table size fixed at class load throws
        // ArrayIndexOutOfBoundsException.
        return targetProtocolMap[protocolIndex];
    }

    //Return the protocol name for given index
    public static String getProtocolName(int index) {
        return CfUtil.getProtocolName(index);
    }

    //Return the protocol index for given name
    public static int getProtocolIndex(String name) {
        return CfUtil.getProtocolIndexForProtocolName(name);
    }

    //Return the protocol index for given channel framework end point
    public static int getProtocolIndex(CFEndPoint ep) throws Exception {
        return CfUtil.getProtocolIndex(ep);
    }

    //Return the protocol name for given channel framework end point
    public static String getProtocolName(CFEndPoint ep) throws Exception {
        return CfUtil.getProtocolName(ep);
    }
}
