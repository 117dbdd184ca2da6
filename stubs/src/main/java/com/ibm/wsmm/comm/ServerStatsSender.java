/* Stand-in for WSMM's sender of server statistics to one gateway (com.ibm.wsmm.comm.ServerStatsSender): hands them to
 * the receivers the gateway registered (CommFactory.addStatsReceiver); with none, they are dropped. */
package com.ibm.wsmm.comm;

import com.ibm.wsmm.rqm.ServerStats;

public class ServerStatsSender {
    private final String gwId;

    ServerStatsSender(String gwId) {
        this.gwId = gwId;
    }

    public void sendStats(ServerStats stats) {
        CommFactory.deliverStats(gwId, stats);
    }

    public String toString() {
        return "ServerStatsSender[" + gwId + "]";
    }
}
