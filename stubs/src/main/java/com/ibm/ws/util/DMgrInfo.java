/* Stand-in for WebSphere's deployment manager locator (com.ibm.ws.util.DMgrInfo): the node and server of a cell's
 * deployment manager, settings of the host (system properties was.dmgr.node and was.dmgr.server). */
package com.ibm.ws.util;

public class DMgrInfo {
    public static String[] getDMgrNodeAndServerName(String cellName) {
        return new String[] { System.getProperty("was.dmgr.node"), System.getProperty("was.dmgr.server") };
    }
}
