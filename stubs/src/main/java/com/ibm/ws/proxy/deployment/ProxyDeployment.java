/* Stand-in for WebSphere's proxy deployment (com.ibm.ws.proxy.deployment.ProxyDeployment): which protocols this proxy
 * serves, the settings was.proxy.http.enabled and was.proxy.sip.enabled (system properties, read when asked).
 * proxyDeployment is null in a process that is not a proxy; the host may replace it. */
package com.ibm.ws.proxy.deployment;

public class ProxyDeployment {
    public static ProxyDeployment proxyDeployment = new ProxyDeployment();

    public boolean isHttpEnabled() {
        return Boolean.getBoolean("was.proxy.http.enabled");
    }

    public boolean isSipEnabled() {
        return Boolean.getBoolean("was.proxy.sip.enabled");
    }
}
