package com.ibm.ws.odr.ac;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.OdrConfig;
import com.ibm.ws.odr.throttle.Throttle;
import com.ibm.ws.odr.trace.AC;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.XdServiceContext;

/**
 * This Admission Control monitors the load and GC heap usage of a server and
 * manages a rate limiter to avoid the server from exceeding a configured limit
 * of heap usage.
 *
 */
public class AC3 implements AdmissionControl {

    private static final TraceComponent tc = TrUtil.register(AC3.class);
    private static final OdrConfig cfg = OdrConfig.getInstance();

    // Length of throttling intervals, in milliseconds:
    private static final long intervalLen = cfg.getAC3AveragingIntervalInMs();

    // Number of throttling intervals in which to measure and throttle rates:
    private static final int numIntervals = cfg.getAC3NumAveragingIntervals();

    // Fraction of maximum heap usage below which the rate is not changed:
    private static final float lowFraction = cfg.getAC3LowFraction();

    private static final XDODCHelper odc = XDODCHelper.getXdInstance();

    private final ODCNode server;
    private final Throttle throttle;

    private int rejectCount = 0;

    private long lastAverageTime = 0;

    private boolean shouldAdmitCalled = false;

    private int bestRateLimit = -1;

    /**
     * Constructor.
     *
     * @param server The server of interest.
     * @param sc The service class.
     */
    public AC3(ODCNode server, ODCNode sc) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "AC3 - server==" + server + ", serviceClass=" + sc);

        this.server = server;
        throttle = new Throttle(OdrUtil.getPath(server), intervalLen, numIntervals);
        // If the heap properties are not yet published, no limit is set here.
        updateRateLimit();
        if (AC.tc.isDebugEnabled()) {
            Tr.debug(AC.tc, "Initialized MOP rate control for " + throttle.getName());
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "AC3");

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
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean shouldAdmit(XdServiceContext ctx) {
        long now = OdrUtil.getNow();

        if (AC.tc.isDebugEnabled()) {
            if (!shouldAdmitCalled) {
                Tr.debug(AC.tc, "MOPC: load is starting");
            }
            // lastAverageTime only advances while debug trace is on. It limits the throttle dump
            // to once per averaging window.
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
            ++rejectCount;
            if (tc.isDebugEnabled())
                Tr.debug(tc, "shouldAdmit: false");
            return false;
        }
    }

    /**
     * Updates the rate limit index of the MOP server based on the server's GC
     * heap size and maximum GC heap usage.
     *
     */
    public synchronized void updateRateLimit() {

        try {

            /*
             * Depending upon the current heap size, the algorithm for changing the
             * rate limit is as follows:
             *
             * 1. If the current heap size is less than the low fraction (lowFraction)
             * of the maximum heap size then no change.
             *
             * 2. Otherwise estimate a limit from the current rate and the application
             * heap usage, and scale it down as the current heap usage moves between
             * the low and high crowbar limits.
             */

            long heapCur = getLong(odc.serverHeapCur, -1);
            if (heapCur < 0) {
                // Until the MOP server is keeping track of this, don't do anything...
                if (AC.tc.isDebugEnabled()) {
                    Tr.debug(AC.tc, "MOPC: no current heap setting");
                }
                return;
            }

            long heapMax = getLong(odc.serverHeapMax);
            long heapHigh = getLong(odc.serverHeapHigh);
            long heapBase = getLong(odc.serverHeapBase);

            long now = OdrUtil.getNow();
            int curRate = throttle.getCurRate(now);

            // Float division never throws. If heapHigh equals heapBase, the fraction is NaN or
            // infinite; +Infinity gives a limit of 0 below.
            float appUsageFraction = fraction(heapCur - heapBase, heapHigh - heapBase);
            float usageFraction = fraction(heapCur, heapMax);
            float highFraction = fraction(heapHigh, heapMax);

            int rateLimit = -1;

            // Returning here, as at the missing-heap check, leaves bestRateLimit and rejectCount
            // as they were, because the reset at the end sits outside the try.
            if (usageFraction < lowFraction) {
                if (AC.tc.isDebugEnabled()) {
                    Tr.debug(AC.tc, "MOPC: low usage so no rate change;"
                                    + ", curUsageFraction=" + usageFraction
                                    + ", rateLimit=" + throttle.getMaxRate()
                                    + ", baseHeap=" + heapBase
                                    + ", curRate=" + curRate);
                }
                return;
            }

            int limit;
            // Estimates the rate that would fill the heap up to heapHigh: 50 requests at an
            // appUsageFraction of 0.5 give a limit of 100. A fraction under 0.01, NaN or no
            // traffic falls back to the last limit, which is -1 until one is set.
            if ((appUsageFraction >= 0.01f) && (curRate > 0)) {
                limit = (int) (curRate / appUsageFraction);
            } else {
                limit = bestRateLimit;
            }

            // This is false only when falling back to a bestRateLimit still at -1, and then the
            // throttle keeps its current max rate.
            if (limit >= 0) {

                // Stretch low and high watermark limits in the area above "highFraction",
                // which is the point where heap usage is minimal. This limits the range
                // of the crowbar, yet still makes it reasonably sensitive.

                float crowbarHighLimit = highFraction + (1.0f - highFraction) * cfg.getMOPCrowbarHi();
                float crowbarLowLimit = highFraction + (1.0f - highFraction) * cfg.getMOPCrowbarLo();

                if (crowbarLowLimit >= crowbarHighLimit) {
                    // degenerate case - if these overlap limit set by usageFraction==highFraction
                    rateLimit = limit;
                } else {
                    // Scales the estimate by where usage sits between the crowbar limits: the full
                    // limit at or below the low limit and zero at or above the high limit. With
                    // limits 0.85 and 0.9 and a usageFraction of 0.875 the factor is 0.5, so a
                    // limit of 200 becomes 100.
                    rateLimit = (int) (limit * Math.min(1.0f, Math.max(0.0f, (crowbarHighLimit - usageFraction) / (crowbarHighLimit - crowbarLowLimit))));
                }

                throttle.setMaxRate(rateLimit);
            }

            if (AC.tc.isDebugEnabled()) {
                Tr.debug(AC.tc, "MOPC: update: rateLimit=" + rateLimit
                                + ", curRate=" + curRate
                                + ", curUsageFraction=" + usageFraction
                                + ", curAppUsageFraction=" + appUsageFraction
                                + ", baseHeap=" + heapBase
                                + ", rejectCount=" + rejectCount
                                + ", limit=" + limit
                                + ", prevRateLimit=" + bestRateLimit
                                + ", throttle=" + throttle.toString(curRate));
            }
            bestRateLimit = rateLimit;

        } catch (Exception e) {
            if (AC.tc.isDebugEnabled()) {
                Tr.debug(AC.tc, "MOPC: failure to update rate");
                e.printStackTrace(System.out);
            }
        }

        // Reached after a completed update or a swallowed failure, so the next period counts
        // rejects from zero.
        rejectCount = 0;
    }

    private long getLong(ODCPropertyDescriptor descriptor) throws Exception {
        Long l = (Long) server.getProperty(descriptor);
        if (l == null) {
            throw new Exception("property " + descriptor.getName() + " has no value for " + getName());
        }
        return l;
    }

    private long getLong(ODCPropertyDescriptor descriptor, long defaultValue) throws Exception {
        Long l = (Long) server.getProperty(descriptor);
        if (l == null) {
            return defaultValue;
        }
        return l;
    }

    /**
     * There is no zero check, so a zero denominator yields Infinity or NaN rather than an
     * exception.
     */
    private float fraction(long i, long j) {
        return ((float) i / (float) j);
    }

    /**
     * All instances compare as equal.
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o) {
        return 0;
    }

    /** Nothing to read from the ODC. */
    @Override
    public void loadFromODC() {
    }

}
