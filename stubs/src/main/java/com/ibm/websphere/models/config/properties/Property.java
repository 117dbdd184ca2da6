/* Stand-in for WebSphere's custom property model (com.ibm.websphere.models.config.properties.Property):
 * <properties name="..." value="..."/>. */
package com.ibm.websphere.models.config.properties;

import com.ibm.websphere.resource.ConfigObject;

public class Property extends ConfigObject {
    public String getName() {
        return getString("name");
    }

    public String getValue() {
        return getString("value");
    }
}
