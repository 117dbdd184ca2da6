/* Stand-in for the proxy configuration service (com.ibm.wsspi.proxy.config.ProxyConfigService): hands out the proxy
 * configuration the host set. */
package com.ibm.wsspi.proxy.config;

public class ProxyConfigService {
    private volatile ProxyConfig proxyConfig;

    public ProxyConfigService(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }
}
