/* Stand-in for WSMM's adapter to the WebSphere process (com.ibm.wsmm.proxy.ProxyAdapter) for a management domain. */
package com.ibm.wsmm.proxy;

import com.ibm.wsmm.common.WsmmAdapter;

public class ProxyAdapter implements WsmmAdapter {
    private final String domain;

    public ProxyAdapter(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public String toString() {
        return "ProxyAdapter[" + domain + "]";
    }
}
