/* Stand-in for WSMM's trigger receiver (com.ibm.wsmm.comm.ServerStatsTriggerReceiverImpl): subscribes, under its
 * name, to the triggers gateways send (CommFactory.sendServerStatsTrigger) to the given server, of the given protocol
 * family or (null) of any; a later receiver of the same server and name replaces it. */
package com.ibm.wsmm.comm;

import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsmm.rqm.ServerStatsTrigger;

public class ServerStatsTriggerReceiverImpl implements ServerStatsTriggerReceiver {
    private final Client client;
    private final String cell;
    private final String node;
    private final String server;
    private final String protocolFamily;
    private final String name;

    public ServerStatsTriggerReceiverImpl(WsmmAdapter adapter, GRMConfig config, Client client, String cell,
            String node, String server, String protocolFamily, String name) {
        this.client = client;
        this.cell = cell;
        this.node = node;
        this.server = server;
        this.protocolFamily = protocolFamily;
        this.name = name;
        CommFactory.subscribe(this);
    }

    String key() {
        return cell + "/" + node + "/" + server + "#" + name;
    }

    boolean accepts(ServerStatsTrigger sst) {
        return cell.equals(sst.targetXdCell) && node.equals(sst.targetXdNode) && server.equals(sst.targetXdServer)
                && (protocolFamily == null || protocolFamily.equals(sst.protocolFamily));
    }

    void deliver(ServerStatsTrigger sst) {
        client.consumeStats(sst);
    }

    public String toString() {
        return "ServerStatsTriggerReceiver[" + key() + "]";
    }
}
