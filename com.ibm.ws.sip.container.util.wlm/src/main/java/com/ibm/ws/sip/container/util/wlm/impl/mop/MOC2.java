package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;

/**
 * Memory overload protection controller for the ODR's AC2: publishes the server's
 * serverPercentageMemUsed, the non-garbage estimate in percent of the high memory limit.
 */
public class MOC2 extends AbstractMOC {

    private static final TraceComponent tc = Tr.register(MOC2.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    /**
     * @return the controller of the server, or null unless auto memory overload protection is on
     */
    public static MOC2 make(String cellName, String nodeName, String serverName, WsmmAdapter adapter) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "make", new Object[] { cellName, nodeName, serverName });
        GRMConfig conf = config(cellName, adapter);
        MOC2 moc = null;
        // Both the auto memory overload protection setting and a limited heap are required;
        // otherwise nothing is made or started and the caller gets null.
        if (conf.getAutoMemoryOverloadProtection() && heapIsLimited()) {
            moc = new MOC2(cellName, nodeName, serverName, adapter, conf);
            moc.start();
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "make", moc);
        return moc;
    }

    private MOC2(String cellName, String nodeName, String serverName, WsmmAdapter adapter, GRMConfig conf) {
        super(cellName, nodeName, serverName, adapter, conf);
    }

    protected void publish(ODCNode server, long now, long estimateKB) throws ODCException {
        // Only the percentage property is published; the time is not used here.
        publishPercentage(server, estimateKB);
    }
}
