package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.sip.container.util.wlm.SipDialogContext;
import com.ibm.ws.sip.container.util.wlm.WLMDialogFailoverListener;
import com.ibm.wsmm.common.WsmmAdapter;

/**
 * Told by the SIP container of each dialog failed over to this server: the dialog is an orphan
 * (its gateway placed it elsewhere) and its messages are counted in the orphan stats.
 */
public class WLMDialogFailoverListenerImpl implements WLMDialogFailoverListener {

    private static final TraceComponent tc = Tr.register(WLMDialogFailoverListenerImpl.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    private static WLMDialogFailoverListenerImpl instance = null;

    private final WsmmAdapter adapter;

    private WLMDialogFailoverListenerImpl(WsmmAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Only the first call's adapter is kept. Later calls return the same instance whatever adapter
     * they pass.
     */
    public static synchronized WLMDialogFailoverListenerImpl getInstance(WsmmAdapter adapter) {
        if (instance == null)
            instance = new WLMDialogFailoverListenerImpl(adapter);
        return instance;
    }

    public void doFailover(SipDialogContext dialog) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "doFailover", dialog);
        // Each failed-over dialog is counted once here as an orphan, in the shared
        // QueueableTransformerImpl.
        QueueableTransformerImpl.getInstance(adapter).noteOrphanDialog();
        dialog.setDialogAux(new DialogAuxImpl(true, adapter));
        if (tc.isEntryEnabled())
            Tr.exit(tc, "doFailover");
    }
}
