/* Stand-in for WebSphere's application server component model
 * (com.ibm.websphere.models.config.applicationserver.ApplicationServer, a component of server.xml): its custom
 * properties, <properties name="..." value="..."/>. */
package com.ibm.websphere.models.config.applicationserver;

import com.ibm.websphere.resource.ConfigObject;

import java.util.List;

public class ApplicationServer extends ConfigObject {
    public List getProperties() {
        return getList("properties");
    }
}
