package com.ibm.ws.sip.container.util.wlm.impl;

/**
 * The WLM private header the ODR's gateway adds to a SIP request it forwards to this server.
 * <p>
 * Its value holds six comma-separated fields in this order, each a two-character tag followed by
 * the value: the gateway id (HEADER_RQMID), the sub class (HEADER_SUBFLOWID), the time the request
 * waited in the gateway in ms (HEADER_WT), the gateway's processing time in ms (HEADER_PROC1TM), the
 * service class (HEADER_FLOWID) and the target response time in ms (HEADER_ABVGOAL). A trailing
 * ",b" marks work the gateway load-balanced (rather than sent by affinity), e.g.
 * <pre>X-WSMM-Info: r=odr1,s=gold.t1,w=3,p=1,f=gold,g=250,b</pre>
 */
public final class SipMessageConstants {

    public static final String PRIVATE_HEADER_NAME = "X-WSMM-Info";

    /** The field separator. */
    public static final String PRIVATE_HEADER_REGEX = ",";

    /**
     * Each tag already ends in "=", so a field's value is what follows its first two characters,
     * e.g. "w=3" gives "3".
     */
    public static final String HEADER_RQMID = "r=";
    public static final String HEADER_SUBFLOWID = "s=";
    public static final String HEADER_WT = "w=";
    public static final String HEADER_PROC1TM = "p=";
    public static final String HEADER_FLOWID = "f=";
    public static final String HEADER_ABVGOAL = "g=";

    /**
     * This class holds constants only and is never instantiated.
     */
    private SipMessageConstants() {
    }
}
