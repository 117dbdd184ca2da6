package com.ibm.ws.odr.ac;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.throttle.Throttle;
import com.ibm.ws.odr.trace.AC;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.XdServiceContext;

/**
 * This class tries to smooth the load on the MOP queue.
 *
 */
public class AC2 implements AdmissionControl {

    private static final TraceComponent tc = TrUtil.register(AC2.class);

    // Length of throttling intervals, in milliseconds:
    private static final long intervalLen = Integer.parseInt(System.getProperty("MOP.interval.length", "3000"));

    // Number of throttling intervals in which to measure and throttle rates:
    private static final int numIntervals = Integer.parseInt(System.getProperty("MOP.num.intervals", "30"));

    private final Throttle throttle;

    private int rejectCount = 0;

    private long lastAverageTime = 0;

    /**
     * Stays -1 until the first heap report; shouldAdmit re-applies it only while positive.
     */
    private int lastPercentageReported = -1;

    private long lastPercentageReportTime = 0;

    private boolean shouldAdmitCalled = false;

    /**
     * Constructor. The admission control is per MOP server.
     *
     * @param serverPath
     *            the server path
     */
    public AC2(String serverPath) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "AC2 - serverPath=" + serverPath);
        }
        throttle = new Throttle(serverPath, intervalLen, numIntervals);
        if (AC.tc.isDebugEnabled()) {
            Tr.debug(AC.tc, "Initialized MOP rate control for " + throttle.getName());
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "AC2");
        }
    }

    /**
     * Returns the name of the throttle.
     *
     * @return the throttle name
     */
    public String getName() {
        return throttle.getName();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        return true; // :TODO: set false if non-positive rate limit...?
    }

    /** {@inheritDoc} */
    @Override
    public boolean shouldAdmit(XdServiceContext ctx) {
        long now = OdrUtil.getNow();
        long averagingWindowInMs = throttle.getAveragingWindowInMs();
        // With no fresh heap report within one averaging window, the last one is re-applied so the
        // max rate keeps following the current rate.
        if (lastPercentageReported > 0 && (now - lastPercentageReportTime) > averagingWindowInMs) {
            setPercentageOfHeapUsed(lastPercentageReported);
        }

        if (AC.tc.isDebugEnabled()) {
            if (!shouldAdmitCalled) {
                Tr.debug(AC.tc, "MOPC: load is starting");
            }
            // Throttle state is logged at most once per averaging window; lastAverageTime only
            // moves while debug trace is on.
            if ((now - lastAverageTime) >= throttle.getAveragingWindowInMs()) {
                lastAverageTime = now;
                Tr.debug(AC.tc, throttle.toString());
            }
        }
        shouldAdmitCalled = true;

        if (throttle.permit()) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "shouldAdmit: true");
            return true;
        } else {
            // Counts rejections until a heap update gets past its early returns; only that path
            // resets it.
            ++rejectCount;
            if (tc.isDebugEnabled())
                Tr.debug(tc, "shouldAdmit: false");
            return false;
        }
    }

    /**
     * Updates the rate of the MOP server based on the current
     * percentage of the heap in use and the current MOP operation
     * rate.
     *
     * @param percentageOfHeapUsed
     *            the percentage of server's heap in use
     */
    public synchronized void setPercentageOfHeapUsed(int percentageOfHeapUsed) {
        // Stored before the range check, so a report of 0 or less also stops the re-apply in
        // shouldAdmit.
        lastPercentageReported = percentageOfHeapUsed;
        long now = OdrUtil.getNow();
        lastPercentageReportTime = now;

        if (percentageOfHeapUsed <= 0) {
            // Until the MOP server is keeping track of this, don't do anything...
            if (AC.tc.isDebugEnabled()) {
                Tr.debug(AC.tc, "MOPC: percentage=" + percentageOfHeapUsed);
            }
            return;
        }

        // Assumption: Requests take up most of the heap so we won't really know the
        // maximum MOP rate unless the heap usage is pretty full. Always lower the
        // max rate if heap usage is higher and vice versa, but only go back up to
        // the highest measured throughput if the heap usage approaches (or is over)
        // 100%:

        int curRate = throttle.getCurRate(now);
        if (curRate < 0) {
            if (AC.tc.isDebugEnabled()) {
                Tr.debug(AC.tc, "MOPC: current rate unknown; percentage=" + percentageOfHeapUsed);
            }
            return; // throttle has not received any requests yet
        }

        int maxRate = throttle.getMaxRate();

        float averagingWindowFraction = throttle.getAveragingWindowFraction(now);
        // Scales the current rate to the rate that would fill the heap, then by the window
        // fraction. Integer division comes first: curRate 40 at 80% gives 4000 / 80 = 50, and a
        // fraction of 1.0 keeps 50.
        int maxRateEstimate = (int) (((curRate * 100) / percentageOfHeapUsed) * averagingWindowFraction);

        if (AC.tc.isDebugEnabled()) {
            Tr.debug(AC.tc,
                     "MOPC: percentage=" + percentageOfHeapUsed
                                     + ", maxRateEstimate=" + maxRateEstimate
                                     + ", windowFraction=" + averagingWindowFraction
                                     + ", rejectCount=" + rejectCount
                                     + ", throttle=" + throttle.toString(curRate));
        }

        // Weights the current rate by the heap percentage and the estimate by the rest: 40 at 80%
        // with estimate 50 gives (3200 + 1000) / 100 = 42. The floor of 1 keeps the limit above 0.
        if (percentageOfHeapUsed < 100) {
            // If less than 100%, use the weighted average...
            adjustMaxRate(maxRate, Math.max(((curRate * percentageOfHeapUsed)
                                             + (maxRateEstimate * (100 - percentageOfHeapUsed))) / 100, 1));
        } else if (percentageOfHeapUsed > 100) {
            // Above 100% the limit can only fall: curRate 60 at 120% gives an estimate of 50, and
            // the smaller of that and the current max is kept. At exactly 100% nothing changes.
            adjustMaxRate(maxRate, Math.min(maxRateEstimate, maxRate));
        }
        // else: Perhaps the estimate should be raised if the target is reached?

        rejectCount = 0;
    }

    private void adjustMaxRate(int currentMaxRate, int newMaxRate) {

        // An unchanged value skips setMaxRate.
        if (currentMaxRate == newMaxRate) {
            if (AC.tc.isDebugEnabled()) {
                Tr.debug(AC.tc, "MOPC: adjustMaxRate: no change from " + currentMaxRate + ", pct=" + lastPercentageReported);
            }
            return;
        }

        if (AC.tc.isDebugEnabled()) {
            Tr.debug(AC.tc, "MOPC: adjustMaxRate from " + currentMaxRate + " to " + newMaxRate + ", pct=" + lastPercentageReported);
        }

        throttle.setMaxRate(newMaxRate);
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(Object o) {
        // Every AC2 compares equal, so none is ordered ahead of another.
        return 0;
    }

    /** Nothing to read from the ODC. */
    @Override
    public void loadFromODC() {
    }

}
