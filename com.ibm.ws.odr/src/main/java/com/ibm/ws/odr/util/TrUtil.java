/*
 * Registers trace components under the ODR group with its message bundle, and reports exceptions
 * by logging an error or warning under one message key and then passing them to FFDC and debug
 * trace. At class load it also resolves a trace manager, the "sip" scope and SIP record
 * descriptors for message events; obtainTrContext opens a context in that scope. Static fields
 * initialize in textual order, so mgr must stay above the fields that use it.
 */
package com.ibm.ws.odr.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.wsspi.trace.TrContext;
import com.ibm.wsspi.trace.TrManager;
import com.ibm.wsspi.trace.TrManagerFactory;
import com.ibm.wsspi.trace.TrRecordDescriptor;
import com.ibm.wsspi.trace.TrScope;

public class TrUtil {
    //======================
    // WAS records
    //======================
    public static TraceComponent register(Class traceClass) {
        return Tr.register(traceClass, "ODR", "com.ibm.ws.odr.nls.Messages");
    }

    public static void error(Throwable t, Object sourceId, String probeId, TraceComponent tc) {
        final String key = "CWODR_Exception";
        Tr.error(tc, key, t);
        ffdc(t, sourceId, probeId, tc);
    }

    public static void warning(Throwable t, Object sourceId, String probeId, TraceComponent tc) {
        final String key = "CWODR_Exception";
        Tr.warning(tc, key, t);
        ffdc(t, sourceId, probeId, tc);
    }

    public static void ffdc(Throwable t, Object sourceId, String probeId, TraceComponent tc) {
        // The source object's class name is the FFDC source id, so a null sourceId throws
        // NullPointerException here.
        FFDCFilter.processException(t, sourceId.getClass().getName(), probeId, sourceId);
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, probeId, t);
        }
    }

    //======================
    // New SIP records
    //======================
    public static final TrManager mgr = TrManagerFactory.getTrManager();
    /**
     * The true argument is passed through with the "sip" name to the manager's getScope.
     */
    public static final TrScope SIP_SCOPE = mgr.getScope("sip", true);
    /**
     * A descriptor that cannot be found is left null instead of failing class load, so code using
     * these fields may get null.
     */
    public static final TrRecordDescriptor SIP_ARRIVAL = findRecordDescriptor("sip.message.arrival");
    public static final TrRecordDescriptor SIP_DEPARTURE = findRecordDescriptor("sip.message.departure");
    public static final TrRecordDescriptor SIP_DROP = findRecordDescriptor("sip.message.drop");
    public static final TrRecordDescriptor SIP_REJECT = findRecordDescriptor("sip.message.reject");
    public static final TrRecordDescriptor SIP_SLOW = findRecordDescriptor("sip.message.slow");
    public static final TrRecordDescriptor SIP_RETRANSMISSION = findRecordDescriptor("sip.message.retransmission");
    public static final TrRecordDescriptor SIP_SUSPEND = findRecordDescriptor("sip.message.suspend");

    public static TrContext obtainTrContext() {
        return mgr.obtainContext(SIP_SCOPE);
    }

    private static TrRecordDescriptor findRecordDescriptor(String id) {
        try {
            return mgr.findRecordDescriptor(id);
        } catch (Exception e) {
            // The lookup failure is printed with its stack trace to System.out and then swallowed.
            System.out.println("ERROR: Could not find record descriptor for '" + id + "'");
            e.printStackTrace(System.out);
            return null;
        }
    }
}
