/* Stand-in for the SIP container's WLM failover hook (com.ibm.ws.sip.container.util.wlm.WLMDialogFailoverListener):
 * called when a dialog that lived on another server has been activated on this one by failover. */
package com.ibm.ws.sip.container.util.wlm;

public interface WLMDialogFailoverListener {
    void doFailover(SipDialogContext dialog);
}
