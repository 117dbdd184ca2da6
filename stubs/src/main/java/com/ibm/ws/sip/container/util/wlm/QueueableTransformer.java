/* Stand-in for the SIP container's WLM hook (com.ibm.ws.sip.container.util.wlm.QueueableTransformer): the container
 * hands it each incoming message's task and runs the task it returns instead. */
package com.ibm.ws.sip.container.util.wlm;

import com.ibm.ws.sip.container.servlets.ext.SipServletMessageExt;
import com.ibm.ws.sip.container.util.Queueable;

public interface QueueableTransformer {
    Queueable wrap(SipDialogContext dialog, Queueable inner, SipServletMessageExt msg);
}
