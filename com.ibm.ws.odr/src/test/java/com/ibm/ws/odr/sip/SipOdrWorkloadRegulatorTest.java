/*
 * Checks the quiesce timing of the SIP workload regulator on a booted odr1. The regulator must
 * report not done at once and again after 200 ms. The workload controller's own polling loop must
 * then finish, but only after at least 400 ms. Console output is captured during the quiesce, so
 * the two messages it logs can be counted.
 */
package com.ibm.ws.odr.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.runtime.workloadcontroller.WorkloadController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/** While odr1 stops, its SIP regulator holds the quiesce for MinOdrQuiesceTimeMs (400 ms in this process). */
public class SipOdrWorkloadRegulatorTest {
    static {
        // Set in a static block, so the 400 ms minimum is in place before the test boots the ODR
        // or creates the regulator.
        System.setProperty("MinOdrQuiesceTimeMs", "400");
    }

    @Test
    public void quiesceIsFalseUntilMinOdrQuiesceTimeMsThenTrue() throws Exception {
        OdrTestHost.boot();
        SipOdrWorkloadRegulator regulator = SipOdrWorkloadRegulator.getInstance();
        assertTrue("registered by OdrService", Arrays.asList(WorkloadController.getRegulators()).contains(regulator));
        assertEquals("SipOdrWorkloadRegulator", regulator.getName());
        assertFalse(regulator.starting() || regulator.started() || regulator.quiesceComplete());

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // An autoflushing stream, so every line the quiesce prints lands in the buffer before it
        // is read.
        System.setOut(new PrintStream(log, true));
        try {
            long start = System.currentTimeMillis();
            assertFalse(regulator.quiesce());
            Thread.sleep(200);
            assertFalse(regulator.quiesce());
            // the host asks again and again until the regulators are done
            assertTrue(WorkloadController.quiesce(5000, 20));
            assertTrue(System.currentTimeMillis() - start >= 400);
            assertTrue(regulator.quiesce());
        } finally {
            System.setOut(out);
        }
        String text = log.toString();
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences, even at the very end. For example, "aXbX" split on X gives 3
        // pieces, which means 2 occurrences. Each message must appear exactly once, despite the
        // repeated quiesce calls.
        assertEquals(1, text.split("CWODR0005E", -1).length - 1);
        assertEquals(1, text.split("CWODR0007E", -1).length - 1);
    }
}
