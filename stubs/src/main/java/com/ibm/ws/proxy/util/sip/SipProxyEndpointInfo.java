/* Stand-in for the SIP proxy's end point information (com.ibm.ws.proxy.util.sip.SipProxyEndpointInfo): host and port
 * of the proxy's own SIP end points per transport - UDP (client side), UDP towards the servers, TCP and TLS - each
 * null until the host reports that chain up. */
package com.ibm.ws.proxy.util.sip;

public class SipProxyEndpointInfo {
    private static volatile SipProxyEndpointInfo udp;
    private static volatile SipProxyEndpointInfo udpServer;
    private static volatile SipProxyEndpointInfo tcp;
    private static volatile SipProxyEndpointInfo tls;

    private final String hostname;
    private final int port;

    public SipProxyEndpointInfo(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public static SipProxyEndpointInfo getUDPEndpointInfo() {
        return udp;
    }

    public static SipProxyEndpointInfo getUDPServerEndpointInfo() {
        return udpServer;
    }

    public static SipProxyEndpointInfo getTCPEndpointInfo() {
        return tcp;
    }

    public static SipProxyEndpointInfo getTLSEndpointInfo() {
        return tls;
    }

    // host: the chain of that transport is up (null: down)
    public static void setUDPEndpointInfo(SipProxyEndpointInfo info) {
        udp = info;
    }

    public static void setUDPServerEndpointInfo(SipProxyEndpointInfo info) {
        udpServer = info;
    }

    public static void setTCPEndpointInfo(SipProxyEndpointInfo info) {
        tcp = info;
    }

    public static void setTLSEndpointInfo(SipProxyEndpointInfo info) {
        tls = info;
    }

    public String toString() {
        return hostname + ":" + port;
    }
}
