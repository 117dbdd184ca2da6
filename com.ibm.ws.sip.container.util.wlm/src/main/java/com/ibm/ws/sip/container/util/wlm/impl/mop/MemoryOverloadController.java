package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ws.sip.container.util.wlm.impl.SCPInterface;
import com.ibm.wsmm.rqm.ServerStats;
import com.ibm.wsmm.rqm.ServerStatsTrigger;

/**
 * A memory overload protection controller of this server: it watches the heap and publishes in
 * the ODC what the ODR's admission control reads.
 */
public interface MemoryOverloadController extends SCPInterface {

    /**
     * Adds the controller's heap samples to the server stats about to be sent to a gateway.
     */
    void noteServerStats(ServerStats stats);

    /**
     * Notes a gateway's request for server stats, with its admissibility counts.
     */
    void setServerStatsTrigger(ServerStatsTrigger trigger);
}
