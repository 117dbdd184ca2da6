/* Stand-in for the SIP container's hook registry (com.ibm.ws.sip.container.util.wlm.SipContainerWLMHooksFactory): the
 * process's one set of hooks; a later set replaces the earlier. */
package com.ibm.ws.sip.container.util.wlm;

public class SipContainerWLMHooksFactory {
    private static final SipContainerWLMHooks hooks = new SipContainerWLMHooks() {
        private volatile QueueableTransformer transformer;
        private volatile WLMDialogFailoverListener listener;

        public void setQueueableTransformer(QueueableTransformer t) {
            transformer = t;
        }

        public void setWLMDailogFailoverListner(WLMDialogFailoverListener l) {
            listener = l;
        }

        public QueueableTransformer getQueueableTransformer() {
            return transformer;
        }

        public WLMDialogFailoverListener getWLMDialogFailoverListener() {
            return listener;
        }
    };

    public static SipContainerWLMHooks getSipContainerHooks() {
        return hooks;
    }
}
