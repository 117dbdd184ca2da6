/* Stand-in for WebSphere's end point model (com.ibm.websphere.models.config.ipc.EndPoint):
 * <endPoint host="..." port="..."/>, port 0 when unset. */
package com.ibm.websphere.models.config.ipc;

import com.ibm.websphere.resource.ConfigObject;

public class EndPoint extends ConfigObject {
    public String getHost() {
        return getString("host");
    }

    public int getPort() {
        return getInt("port", 0);
    }
}
