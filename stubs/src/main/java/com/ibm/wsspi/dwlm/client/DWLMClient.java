/* Stand-in for WebSphere's DWLM client (com.ibm.wsspi.dwlm.client): this process's dynamic workload management client
 * and its target selector. */
package com.ibm.wsspi.dwlm.client;

public class DWLMClient {
    private final TargetSelector targetSelector;

    DWLMClient(TargetSelector targetSelector) {
        this.targetSelector = targetSelector;
    }

    public TargetSelector getTargetSelector() {
        return targetSelector;
    }
}
