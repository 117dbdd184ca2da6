package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.wsmm.rqm.ServerStats;

/**
 * The server stats kept for one gateway, with a flag telling whether a message came since the
 * last report.
 */
public class MyServerStats extends ServerStats {

    /**
     * Set by wrap on each message; a report rolls the maxima only when set.
     */
    public boolean hasNewMsg;

    public String toString() {
        return "hasNewMsg=" + hasNewMsg + " " + super.toString();
    }
}
