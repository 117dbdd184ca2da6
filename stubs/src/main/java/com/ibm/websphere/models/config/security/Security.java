/* Stand-in for WebSphere's security configuration model (com.ibm.websphere.models.config.security.Security, the top
 * object of cells/<cell>/security.xml): <Security enabled="true|false"/>. */
package com.ibm.websphere.models.config.security;

import com.ibm.websphere.resource.ConfigObject;

public class Security extends ConfigObject {
    public boolean isEnabled() {
        return Boolean.parseBoolean(getString("enabled"));
    }
}
