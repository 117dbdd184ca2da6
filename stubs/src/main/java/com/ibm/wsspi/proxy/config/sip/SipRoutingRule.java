/* Stand-in for a SIP proxy routing rule (com.ibm.wsspi.proxy.config.sip.SipRoutingRule): the cluster its messages go
 * to. */
package com.ibm.wsspi.proxy.config.sip;

public class SipRoutingRule {
    private final String clusterName;

    public SipRoutingRule(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return clusterName;
    }
}
