/* Stand-in for WebSphere's DWLM client factory (com.ibm.wsspi.dwlm.client.DWLMClientFactory): the process's one DWLM
 * client, whose target selector is XD's (XDTargetSelectorImpl). */
package com.ibm.wsspi.dwlm.client;

import com.ibm.ws.xd.dwlm.client.XDTargetSelectorImpl;

public class DWLMClientFactory {
    private static final DWLMClient client = new DWLMClient(new XDTargetSelectorImpl());

    public static DWLMClient getDWLMClient() {
        return client;
    }
}
