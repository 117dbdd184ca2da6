/* Stand-in for WSMM's communication layer between gateways (ODR/ARFM) and servers (com.ibm.wsmm.comm.CommFactory),
 * in one process: a gateway sends a ServerStatsTrigger to a server with sendServerStatsTrigger - the receivers
 * subscribed for that server get it at once, on the caller's thread - and gets the statistics servers send it
 * (ServerStatsSender) through the StatsReceivers it added for its gateway id. */
package com.ibm.wsmm.comm;

import com.ibm.wsmm.grm.comm.StatsReceiver;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsmm.rqm.ServerStats;
import com.ibm.wsmm.rqm.ServerStatsTrigger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommFactory {
    private static final Map<String, ServerStatsTriggerReceiverImpl> triggerReceivers = new ConcurrentHashMap<String, ServerStatsTriggerReceiverImpl>();
    private static final Map<String, List<StatsReceiver>> statsReceivers = new ConcurrentHashMap<String, List<StatsReceiver>>();

    public static ServerStatsSender getServerStatsSender(String gwId, GRMConfig config) {
        return new ServerStatsSender(gwId);
    }

    // the gateway's side: returns how many receivers got the trigger
    public static int sendServerStatsTrigger(ServerStatsTrigger sst) {
        int n = 0;
        for (ServerStatsTriggerReceiverImpl r : triggerReceivers.values()) {
            if (r.accepts(sst)) {
                r.deliver(sst);
                n++;
            }
        }
        return n;
    }

    public static void addStatsReceiver(String gwId, StatsReceiver receiver) {
        statsReceivers.computeIfAbsent(gwId, k -> new CopyOnWriteArrayList<StatsReceiver>()).add(receiver);
    }

    static void subscribe(ServerStatsTriggerReceiverImpl r) {
        triggerReceivers.put(r.key(), r);
    }

    static void deliverStats(String gwId, ServerStats stats) {
        List<StatsReceiver> l = statsReceivers.get(gwId);
        if (l == null) return;
        for (StatsReceiver r : l) r.receiveStats(stats);
    }
}
