/* Stand-in for the SIP container's dialog handle given to WLM (com.ibm.ws.sip.container.util.wlm.SipDialogContext):
 * whether the message's transaction can make or belongs to a dialog, and the slot where WLM keeps its DialogAux. */
package com.ibm.ws.sip.container.util.wlm;

public class SipDialogContext {
    private final String callId;
    private final boolean canHaveDialog;
    private volatile DialogAux dialogAux;

    public SipDialogContext(String callId, boolean canHaveDialog) {
        this.callId = callId;
        this.canHaveDialog = canHaveDialog;
    }

    public boolean canHaveDialog() {
        return canHaveDialog;
    }

    // null until WLM sets one
    public DialogAux getDialogAux() {
        return dialogAux;
    }

    public void setDialogAux(DialogAux aux) {
        this.dialogAux = aux;
    }

    public String toString() {
        return "SipDialogContext[" + callId + (canHaveDialog ? "" : ", no dialog") + "]";
    }
}
