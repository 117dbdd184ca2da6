package com.ibm.ws.odr.util;

/**
 * Time spans of the ODR's SIP handling.
 */
public interface OdrConstants {

    /**
     * How long a UDP request may still be retransmitted (SIP timer B, 64*T1); the decisions
     * made for a Call-ID are kept that long, and the decisions map is pruned at that period.
     */
    long MAX_UDP_RETRANSMISSION_SPAN_IN_MS = Long.getLong("SIP.MaxUdpRetransmissionSpanInMs", 32000).longValue();

    /**
     * How long a superseded view of the ODR cluster is still used for the retransmissions
     * of requests routed under it.
     */
    long MAX_OLD_ODR_CLUSTER_VIEW_LIFETIME_IN_MS = Long.getLong("SIP.MaxOldOdrClusterViewLifetimeInMs", 32000).longValue();
}
