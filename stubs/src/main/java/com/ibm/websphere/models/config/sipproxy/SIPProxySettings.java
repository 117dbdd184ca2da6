/* Stand-in for WebSphere's SIP proxy settings model (com.ibm.websphere.models.config.sipproxy.SIPProxySettings, in
 * .../servers/<server>/proxy-settings.xml): the IP sprayer in front of the proxies for UDP, <udpSprayer .../>. */
package com.ibm.websphere.models.config.sipproxy;

import com.ibm.websphere.resource.ConfigObject;

public class SIPProxySettings extends ConfigObject {
    // null when the document has none
    public IPSprayer getUdpSprayer() {
        return (IPSprayer) getSingle("udpSprayer");
    }
}
