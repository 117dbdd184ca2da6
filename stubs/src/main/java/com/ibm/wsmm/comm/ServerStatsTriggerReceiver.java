/* Stand-in for WSMM's server-side subscription to statistics triggers (com.ibm.wsmm.comm.ServerStatsTriggerReceiver):
 * its Client is called with each trigger a gateway sends to this server. */
package com.ibm.wsmm.comm;

import com.ibm.wsmm.rqm.ServerStatsTrigger;

public interface ServerStatsTriggerReceiver {
    interface Client {
        void consumeStats(ServerStatsTrigger sst);
    }
}
