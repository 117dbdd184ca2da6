package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;

/**
 * Memory overload protection controller for the ODR's AC4 and AC4b: publishes the server's
 * serverHeapMax, serverHeapHigh, serverHeapLow and serverHeapCur (bytes).
 */
public class MOC4 extends AbstractMOC {

    private static final TraceComponent tc = Tr.register(MOC4.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    /**
     * @return the controller of the server, or null when the heap has no limit
     */
    public static MOC4 make(String cellName, String nodeName, String serverName, WsmmAdapter adapter) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "make", new Object[] { cellName, nodeName, serverName });
        GRMConfig conf = config(cellName, adapter);
        MOC4 moc = null;
        // Unlike MOC2, MOC3 and MOC6, the auto memory overload protection setting is ignored here;
        // conf is still read and handed to the controller.
        if (heapIsLimited()) {
            moc = new MOC4(cellName, nodeName, serverName, adapter, conf);
            moc.start();
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "make", moc);
        return moc;
    }

    private MOC4(String cellName, String nodeName, String serverName, WsmmAdapter adapter, GRMConfig conf) {
        super(cellName, nodeName, serverName, adapter, conf);
    }

    protected void publish(ODCNode server, long now, long estimateKB) throws ODCException {
        // The false flag is the only difference from MOC3, whose published list adds
        // serverHeapBase.
        publishHeap(server, estimateKB, false);
    }
}
