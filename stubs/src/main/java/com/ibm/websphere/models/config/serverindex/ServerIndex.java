/* Stand-in for WebSphere's server index model (com.ibm.websphere.models.config.serverindex.ServerIndex, the top
 * object of cells/<cell>/nodes/<node>/serverindex.xml): the node's servers, <serverEntries .../>. */
package com.ibm.websphere.models.config.serverindex;

import com.ibm.websphere.resource.ConfigObject;

import java.util.List;

public class ServerIndex extends ConfigObject {
    public List getServerEntries() {
        return getList("serverEntries");
    }
}
