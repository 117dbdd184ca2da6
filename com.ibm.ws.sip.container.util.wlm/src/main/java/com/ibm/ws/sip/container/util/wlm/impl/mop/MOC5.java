package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;

/**
 * Memory overload protection controller for the ODR's AC5: publishes the server's serverMaxRate,
 * the rate of load-balanced work (requests per second) the server can take without its
 * non-garbage passing the high memory limit, while memory is high.
 */
public class MOC5 extends AbstractMOC {

    private static final TraceComponent tc = Tr.register(MOC5.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    /**
     * Volatile so request threads calling getInstance see a controller stored by make on another
     * thread, without locking.
     */
    private static volatile MOC5 instance = null;

    /**
     * @return the controller of the server, or null when the heap has no limit
     */
    public static MOC5 make(String cellName, String nodeName, String serverName, WsmmAdapter adapter) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "make", new Object[] { cellName, nodeName, serverName });
        GRMConfig conf = config(cellName, adapter);
        MOC5 moc = null;
        if (heapIsLimited()) {
            moc = new MOC5(cellName, nodeName, serverName, adapter, conf);
            moc.start();
            // Stored only after start, so getInstance never returns an unstarted controller. A
            // later make replaces it, but a make on an unlimited heap leaves the earlier one in
            // place.
            instance = moc;
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "make", moc);
        return moc;
    }

    private MOC5(String cellName, String nodeName, String serverName, WsmmAdapter adapter, GRMConfig conf) {
        super(cellName, nodeName, serverName, adapter, conf);
    }

    protected void publish(ODCNode server, long now, long estimateKB) throws ODCException {
        // The rate needs the time as well as the estimate, unlike the percentage and heap
        // publishers.
        publishMaxRate(server, now, estimateKB);
    }

    /**
     * @return the controller made last, or null
     */
    public static MOC5 getInstance() {
        return instance;
    }

    /**
     * Counts a request or message the gateway load-balanced to this server (not sent by affinity).
     *
     * @param protocolFamily "SIP" or "HTTP"
     */
    public void receivedLoadBalancedWork(String protocolFamily) {
        // Counts are kept per protocol family, so "SIP" and "HTTP" are tallied apart.
        countLoadBalancedWork(protocolFamily);
    }
}
