/* Stand-in for WSMM's gateway-side receiver of server statistics (com.ibm.wsmm.grm.comm.StatsReceiver): what a
 * gateway registers with CommFactory.addStatsReceiver to get the ServerStats servers send it. */
package com.ibm.wsmm.grm.comm;

import com.ibm.wsmm.rqm.ServerStats;

public interface StatsReceiver {
    void receiveStats(ServerStats stats);
}
