/* Stand-in for WSMM's server statistics sent to a gateway (com.ibm.wsmm.rqm.ServerStats). clone is deep: the copy is
 * a snapshot that later counting does not change. */
package com.ibm.wsmm.rqm;

import java.util.ArrayList;

public class ServerStats implements Cloneable {
    public ServerStatsSlow slow;
    public ArrayList servantStats;
    public long qStatsEndTime;

    public Object clone() throws CloneNotSupportedException {
        ServerStats c = (ServerStats) super.clone();
        if (slow != null) c.slow = (ServerStatsSlow) slow.clone();
        if (servantStats != null) {
            c.servantStats = new ArrayList(servantStats.size());
            for (Object o : servantStats) c.servantStats.add(((ServerServantStats) o).clone());
        }
        return c;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(slow).append(" qStatsEnd=").append(qStatsEndTime).append('\n');
        if (servantStats != null) {
            for (Object o : servantStats) sb.append(o);
        }
        return sb.toString();
    }
}
