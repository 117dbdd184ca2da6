/* Stand-in for WSMM's statistics of orphan dialogs (com.ibm.wsmm.rqm.ServerOrphanStats): dialogs whose gateway
 * placed them on another server that failed. */
package com.ibm.wsmm.rqm;

import java.util.ArrayList;

public class ServerOrphanStats {
    public ServerOrphanStatsSlow slow;
    public ArrayList servantStats;

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(slow).append('\n');
        if (servantStats != null) {
            for (Object o : servantStats) sb.append(o);
        }
        return sb.toString();
    }
}
