/* Stand-in for WebSphere's chain group (com.ibm.websphere.channel.framework.ChainGroupData): the chains defined under
 * one group name, e.g. the SIP proxy's inbound chains. */
package com.ibm.websphere.channel.framework;

public class ChainGroupData {
    private final String name;
    private final ChainData[] chains;

    public ChainGroupData(String name, ChainData[] chains) {
        this.name = name;
        this.chains = chains;
    }

    public String getName() {
        return name;
    }

    public ChainData[] getChains() {
        return chains;
    }
}
