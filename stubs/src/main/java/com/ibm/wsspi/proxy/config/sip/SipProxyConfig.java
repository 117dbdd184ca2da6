/* Stand-in for the SIP proxy configuration (com.ibm.wsspi.proxy.config.sip.SipProxyConfig): the default cluster, the
 * routing rules and the UDP, TCP and TLS sprayers, as the host read them from the proxy settings. */
package com.ibm.wsspi.proxy.config.sip;

public class SipProxyConfig {
    private final String defaultClusterName;
    private final SipRoutingRule[] sipRoutingRules;
    private final SipSprayer udpSprayer;
    private final SipSprayer tcpSprayer;
    private final SipSprayer tlsSprayer;

    public SipProxyConfig(String defaultClusterName, SipRoutingRule[] sipRoutingRules, SipSprayer udpSprayer,
                          SipSprayer tcpSprayer, SipSprayer tlsSprayer) {
        this.defaultClusterName = defaultClusterName;
        this.sipRoutingRules = (sipRoutingRules == null) ? new SipRoutingRule[0] : sipRoutingRules;
        this.udpSprayer = (udpSprayer == null) ? new SipSprayer("", 0) : udpSprayer;
        this.tcpSprayer = (tcpSprayer == null) ? new SipSprayer("", 0) : tcpSprayer;
        this.tlsSprayer = (tlsSprayer == null) ? new SipSprayer("", 0) : tlsSprayer;
    }

    public String getDefaultClusterName() {
        return defaultClusterName;
    }

    public SipRoutingRule[] getSipRoutingRules() {
        return sipRoutingRules;
    }

    public SipSprayer getUdpSprayer() {
        return udpSprayer;
    }

    public SipSprayer getTcpSprayer() {
        return tcpSprayer;
    }

    public SipSprayer getTlsSprayer() {
        return tlsSprayer;
    }
}
