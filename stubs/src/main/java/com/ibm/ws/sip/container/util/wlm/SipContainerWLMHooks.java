/* Stand-in for the SIP container's WLM hook points (com.ibm.ws.sip.container.util.wlm.SipContainerWLMHooks): keeps the
 * transformer and the failover listener WLM sets, for the container to call (see SipContainerWLMHooksFactory). */
package com.ibm.ws.sip.container.util.wlm;

public interface SipContainerWLMHooks {
    void setQueueableTransformer(QueueableTransformer transformer);

    void setWLMDailogFailoverListner(WLMDialogFailoverListener listener);

    // null while none is set
    QueueableTransformer getQueueableTransformer();

    WLMDialogFailoverListener getWLMDialogFailoverListener();
}
