/*
 * Regulates quiesce for the SIP on-demand router through one shared instance that init registers
 * with the WorkloadController. The first quiesce call clears the published UCF endpoint info and
 * sets a deadline a minimum quiesce length ahead. That call and later ones report completion only
 * once the clock reaches the deadline, and the end message is logged once. The other lifecycle
 * callbacks only trace and return false.
 */
package com.ibm.ws.odr.sip;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.sip.ucf.UcfEndpointPublisher;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.runtime.workloadcontroller.IWorkloadRegulator;
import com.ibm.ws.runtime.workloadcontroller.WorkloadController;

public class SipOdrWorkloadRegulator implements IWorkloadRegulator {
    private static final TraceComponent tc = TrUtil.register(SipOdrWorkloadRegulator.class);

    /**
     * Read once at class load from the MinOdrQuiesceTimeMs system property, defaulting to 20000
     * ms; a non-numeric value makes parseInt throw and the class fail to initialize.
     */
    private static final int MINIMUM_QUIESCE_LENGTH
        = Integer.parseInt(System.getProperty("MinOdrQuiesceTimeMs", "20000")); // 20 seconds in milliseconds

    private static final SipOdrWorkloadRegulator instance = new SipOdrWorkloadRegulator();
    public static SipOdrWorkloadRegulator getInstance() { return instance; }

    private boolean quiesceStarted = false;
    private boolean quiesceCompletionWasLogged = false;
    private long quiesceCompletionTime;

    private SipOdrWorkloadRegulator() {}

    public void init() {
        if (tc.isDebugEnabled()) Tr.entry(tc, "registering SipOdrWorkloadRegulator");
        WorkloadController.registerRegulator(this);
    }

    public boolean quiesce() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "SipOdrWorkloadRegulator: quiesce - already started = " + quiesceStarted);

        if (!quiesceStarted) {
            if (tc.isInfoEnabled()) Tr.info(tc, "CWODR_StartQuiesce");

            // Clear the published UCF endpoint info
            UcfEndpointPublisher.cleanEndpointInfo();

            quiesceStarted = true;
            // Set only on the first call, so repeated polls measure from the start: a first call
            // at time t returns false until t + 20000 with the default.
            quiesceCompletionTime = (System.currentTimeMillis() + MINIMUM_QUIESCE_LENGTH);

        }

        boolean complete = (System.currentTimeMillis() >= quiesceCompletionTime);
        // Guards the end message so it is logged on the first complete poll and not on each later
        // one.
        if (complete && !quiesceCompletionWasLogged) {
            if (tc.isInfoEnabled()) Tr.info(tc, "CWODR_EndQuiesce");
            quiesceCompletionWasLogged = true;
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "SipOdrWorkloadRegulator: quiesce - complete = " + complete);
        return complete;
    }

    public boolean quiesceComplete() {
        if (tc.isDebugEnabled()) Tr.debug(tc, "SipOdrWorkloadRegulator: quiesceComplete");
        return false;
    }

    public boolean starting() {
        if (tc.isDebugEnabled()) Tr.debug(tc, "SipOdrWorkloadRegulator: starting");
        return false;
    }

    public boolean started() {
        if (tc.isDebugEnabled()) Tr.debug(tc, "SipOdrWorkloadRegulator: started");
        return false;
    }
    public String getTypeName() { return ""; }
    public int getType() { return 0; }
    public String getName() { return "SipOdrWorkloadRegulator"; }

}
