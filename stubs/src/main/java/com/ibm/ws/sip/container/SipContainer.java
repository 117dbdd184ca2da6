/* Stand-in for the SIP container's dispatch, the part the WLM hooks sit in (com.ibm.ws.sip.container): each received
 * request runs as a Queueable; the container finds its dialog by Call-ID (INVITE, SUBSCRIBE and REFER start one;
 * other requests outside a dialog have none), lets the hooks' transformer wrap the task when one is set, runs what
 * it gets back, and ends the dialog (DialogAux.done) after a BYE or when told to. A dialog activated here by failover
 * is handed to the hooks' failover listener. */
package com.ibm.ws.sip.container;

import com.ibm.ws.sip.container.servlets.ext.SipServletMessageExt;
import com.ibm.ws.sip.container.util.Queueable;
import com.ibm.ws.sip.container.util.wlm.DialogAux;
import com.ibm.ws.sip.container.util.wlm.QueueableTransformer;
import com.ibm.ws.sip.container.util.wlm.SipContainerWLMHooks;
import com.ibm.ws.sip.container.util.wlm.SipContainerWLMHooksFactory;
import com.ibm.ws.sip.container.util.wlm.SipDialogContext;
import com.ibm.ws.sip.container.util.wlm.WLMDialogFailoverListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipContainer {
    private final Map<String, SipDialogContext> dialogs = new ConcurrentHashMap<String, SipDialogContext>();
    private final SipContainerWLMHooks hooks = SipContainerWLMHooksFactory.getSipContainerHooks();

    // runs the request's task (wrapped by WLM when a transformer is set); returns the dialog it ran in
    public SipDialogContext deliver(SipServletMessageExt msg, Queueable task) {
        String callId = msg.getCallId();
        if (callId == null) throw new IllegalArgumentException("no Call-ID: " + msg);
        SipDialogContext dialog = dialogs.get(callId);
        if (dialog == null) {
            String m = msg.getMethod();
            if (m.equals("INVITE") || m.equals("SUBSCRIBE") || m.equals("REFER")) {
                dialog = new SipDialogContext(callId, true);
                dialogs.put(callId, dialog);
            } else {
                dialog = new SipDialogContext(callId, false);
            }
        }
        QueueableTransformer transformer = hooks.getQueueableTransformer();
        Queueable q = (transformer == null) ? task : transformer.wrap(dialog, task, msg);
        q.run();
        if (msg.getMethod().equals("BYE")) endDialog(callId);
        return dialog;
    }

    // the dialog is over: WLM is told through its DialogAux
    public void endDialog(String callId) {
        SipDialogContext dialog = dialogs.remove(callId);
        if (dialog == null) return;
        DialogAux aux = dialog.getDialogAux();
        if (aux != null) aux.done();
    }

    // a dialog of another server is activated here
    public SipDialogContext failover(String callId) {
        SipDialogContext dialog = new SipDialogContext(callId, true);
        dialogs.put(callId, dialog);
        WLMDialogFailoverListener listener = hooks.getWLMDialogFailoverListener();
        if (listener != null) listener.doFailover(dialog);
        return dialog;
    }

    public SipDialogContext getDialog(String callId) {
        return dialogs.get(callId);
    }
}
