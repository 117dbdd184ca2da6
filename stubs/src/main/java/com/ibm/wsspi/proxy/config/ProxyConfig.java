/* Stand-in for the proxy configuration (com.ibm.wsspi.proxy.config.ProxyConfig): here its SIP part (null when the
 * proxy has no SIP configuration). */
package com.ibm.wsspi.proxy.config;

import com.ibm.wsspi.proxy.config.sip.SipProxyConfig;

public class ProxyConfig {
    private final SipProxyConfig sipProxyConfig;

    public ProxyConfig(SipProxyConfig sipProxyConfig) {
        this.sipProxyConfig = sipProxyConfig;
    }

    public SipProxyConfig getSipProxyConfig() {
        return sipProxyConfig;
    }
}
