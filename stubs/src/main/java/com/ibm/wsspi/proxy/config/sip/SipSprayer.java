/* Stand-in for a SIP proxy's IP sprayer setting (in com.ibm.wsspi.proxy.config.sip): the host and port of the load
 * balancer in front of the SIP proxies for one transport; an empty host when there is none. */
package com.ibm.wsspi.proxy.config.sip;

public class SipSprayer {
    private final String host;
    private final int port;

    public SipSprayer(String host, int port) {
        this.host = (host == null) ? "" : host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
