/* Stand-in for WebSphere's IP sprayer model (com.ibm.websphere.models.config.sipproxy.IPSprayer):
 * <udpSprayer isEnabled="true" host="..." port="..."/>. */
package com.ibm.websphere.models.config.sipproxy;

import com.ibm.websphere.resource.ConfigObject;

public class IPSprayer extends ConfigObject {
    // whether the document gives isEnabled at all (whatever its value)
    public boolean isSetIsEnabled() {
        return isSet("isEnabled");
    }

    // false when unset
    public boolean isIsEnabled() {
        return Boolean.parseBoolean(getString("isEnabled"));
    }

    public String getHost() {
        return getString("host");
    }

    // 0 when unset
    public int getPort() {
        return getInt("port", 0);
    }
}
