/* Stand-in for WebSphere's server index entry (com.ibm.websphere.models.config.serverindex.ServerEntry):
 * <serverEntries serverName="..." serverType="APPLICATION_SERVER"> and its named end points, <specialEndpoints>. */
package com.ibm.websphere.models.config.serverindex;

import com.ibm.websphere.resource.ConfigObject;

import java.util.List;

public class ServerEntry extends ConfigObject {
    public String getServerName() {
        return getString("serverName");
    }

    public String getServerType() {
        return getString("serverType");
    }

    public List getSpecialEndpoints() {
        return getList("specialEndpoints");
    }
}
