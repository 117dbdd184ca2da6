package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.wsspi.trace.TrContext;
import com.ibm.wsspi.trace.TrManager;
import com.ibm.wsspi.trace.TrManagerFactory;
import com.ibm.wsspi.trace.TrRecordDescriptor;
import com.ibm.wsspi.trace.TrScope;

/**
 * The SIP container's trace records: the "sip" scope and its sip.message.slow record, written
 * for a message whose service time exceeds the record's level (ms).
 */
public class TR {

    /**
     * Declared first because static fields initialize in text order and the two fields below use
     * mgr.
     */
    public static final TrManager mgr = TrManagerFactory.getTrManager();
    public static final TrScope SIP_SCOPE = mgr.getScope("sip", true);
    public static final TrRecordDescriptor SIP_SLOW = findRecordDescriptor("sip.message.slow");

    public static TrContext obtainContext() {
        return mgr.obtainContext(SIP_SCOPE);
    }

    /**
     * Every exception is caught, so a missing descriptor leaves SIP_SLOW null instead of failing
     * TR's class initialization. Users of SIP_SLOW must allow null.
     */
    private static TrRecordDescriptor findRecordDescriptor(String id) {
        try {
            return mgr.findRecordDescriptor(id);
        } catch (Exception e) {
            System.out.println("ERROR: Could not find record descriptor for '" + id + "'");
            e.printStackTrace(System.out);
            return null;
        }
    }
}
