package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;

/**
 * Memory overload protection controller for the ODR's AC3 and AC3b: publishes the server's
 * serverHeapMax, serverHeapHigh, serverHeapLow, serverHeapBase and serverHeapCur (bytes).
 */
public class MOC3 extends AbstractMOC {

    private static final TraceComponent tc = Tr.register(MOC3.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    /**
     * @return the controller of the server, or null unless auto memory overload protection is on
     */
    public static MOC3 make(String cellName, String nodeName, String serverName, WsmmAdapter adapter) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "make", new Object[] { cellName, nodeName, serverName });
        GRMConfig conf = config(cellName, adapter);
        MOC3 moc = null;
        // Both the auto memory overload protection setting and a limited heap are required;
        // otherwise nothing is made or started and the caller gets null.
        if (conf.getAutoMemoryOverloadProtection() && heapIsLimited()) {
            moc = new MOC3(cellName, nodeName, serverName, adapter, conf);
            moc.start();
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "make", moc);
        return moc;
    }

    private MOC3(String cellName, String nodeName, String serverName, WsmmAdapter adapter, GRMConfig conf) {
        super(cellName, nodeName, serverName, adapter, conf);
    }

    protected void publish(ODCNode server, long now, long estimateKB) throws ODCException {
        // The true flag is the only difference from MOC4, whose published list lacks
        // serverHeapBase.
        publishHeap(server, estimateKB, true);
    }
}
