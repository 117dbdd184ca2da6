/* Stand-in for the SIP container's per-dialog WLM state (com.ibm.ws.sip.container.util.wlm.DialogAux): what WLM keeps
 * in a dialog; the container calls done() when the dialog is over. */
package com.ibm.ws.sip.container.util.wlm;

public interface DialogAux {
    void done();
}
