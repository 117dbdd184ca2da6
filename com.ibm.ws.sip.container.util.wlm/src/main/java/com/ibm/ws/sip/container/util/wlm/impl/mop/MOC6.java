package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;

/**
 * Memory overload protection controller for any of the ODR's AC2 to AC5: publishes all their
 * server properties, serverPercentageMemUsed, serverHeapMax/High/Low/Base/Cur and serverMaxRate.
 */
public class MOC6 extends AbstractMOC {

    private static final TraceComponent tc = Tr.register(MOC6.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    /**
     * Volatile so request threads calling getInstance see a controller stored by make on another
     * thread, without locking.
     */
    private static volatile MOC6 instance = null;

    /**
     * @return the controller of the server, or null unless auto memory overload protection is on
     */
    public static MOC6 make(String cellName, String nodeName, String serverName, WsmmAdapter adapter) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "make", new Object[] { cellName, nodeName, serverName });
        GRMConfig conf = config(cellName, adapter);
        MOC6 moc = null;
        // Both the auto memory overload protection setting and a limited heap are required;
        // otherwise this returns null and instance keeps its old value.
        if (conf.getAutoMemoryOverloadProtection() && heapIsLimited()) {
            moc = new MOC6(cellName, nodeName, serverName, adapter, conf);
            moc.start();
            // Stored only after start, so getInstance never returns an unstarted controller.
            instance = moc;
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "make", moc);
        return moc;
    }

    private MOC6(String cellName, String nodeName, String serverName, WsmmAdapter adapter, GRMConfig conf) {
        super(cellName, nodeName, serverName, adapter, conf);
    }

    protected void publish(ODCNode server, long now, long estimateKB) throws ODCException {
        // All three publishers run in turn. If one throws ODCException, the ones after it are
        // skipped for this round.
        publishPercentage(server, estimateKB);
        publishHeap(server, estimateKB, true);
        publishMaxRate(server, now, estimateKB);
    }

    /**
     * @return the controller made last, or null
     */
    public static MOC6 getInstance() {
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
