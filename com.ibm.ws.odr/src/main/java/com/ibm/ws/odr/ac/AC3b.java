package com.ibm.ws.odr.ac;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.OdrConfig;
import com.ibm.ws.odr.throttle.RateSmoother;
import com.ibm.ws.odr.throttle.TokenBucket;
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
 * This implementation smoothes the measured rate over a window of several
 * intervals and limits admissions with a token bucket.
 *
 */
public class AC3b implements AdmissionControl {

    private static final TraceComponent tc = TrUtil.register(AC3b.class);
    private static final OdrConfig cfg = OdrConfig.getInstance();

    // Length of throttling intervals, in milliseconds:
    private static final int intervalLen = cfg.getAC3AveragingIntervalInMs();

    // Number of throttling intervals in which to measure and throttle rates:
    private static final int numIntervals = cfg.getAC3NumAveragingIntervals();

    // Fraction of maximum heap usage below which the best rate limit is only raised:
    private static final float lowFraction = cfg.getAC3LowFraction();

    private static final XDODCHelper odc = XDODCHelper.getXdInstance();

    private final ODCNode server;
    private final String serverPath;

    private final TokenBucket throttle;
    private final RateSmoother rateSmoother;
    private int windowMS;

    private int rejectCount = 0;

    private long lastAverageTime = 0;

    private boolean shouldAdmitCalled = false;

    // TODO: It retains this even if usage is way way low. This means it can really over admit.
    private double bestRateLimit = -1;

    /**
     * Reused on every update rather than allocated per call.
     */
    private RateSmoother.RateData rateData = new RateSmoother.RateData();

    /**
     * Constructor.
     *
     * @param server The server of interest.
     * @param sc The service class.
     */
    public AC3b(ODCNode server, ODCNode sc) {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "AC3b", new Object[] { "server==" + server, "serviceClass=" + sc });
        long tokenTime = OdrUtil.getNow();

        this.server = server;
        this.serverPath = OdrUtil.getPath(server);

        // Initialize before call to updateRateLimit with some silly but hopefully legal values.
        this.throttle = new TokenBucket(1000, 1000 * 1000, tokenTime);

        // For example, 1000 ms intervals times 5 give a 5000 ms window. This and rateSmoother must
        // exist before updateRateLimit below, which reads both.
        windowMS = intervalLen * numIntervals;
        this.rateSmoother = new RateSmoother(windowMS, intervalLen);

        updateRateLimit();

        if (AC.tc.isDebugEnabled()) {
            Tr.debug(AC.tc, "Initialized MOP rate control for " + serverPath);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "AC3b", new Object[] { "path=" + serverPath, "now=" + tokenTime });

    }

    /**
     * Returns the path of the server.
     *
     * @return the server path
     */
    public String getName() {
        return serverPath;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean shouldAdmit(XdServiceContext ctx) {
        long now = OdrUtil.getNow();

        if (AC.tc.isDebugEnabled()) {
            if (!shouldAdmitCalled) {
                Tr.debug(AC.tc, "MOPC(" + serverPath + "): load is starting");
            }
            if ((now - lastAverageTime) >= windowMS) {
                lastAverageTime = now;
                Tr.debug(AC.tc, "MOPC(" + serverPath + "): update: now=" + now + ", throttle=" + throttle.fmtState());
            }
        }
        shouldAdmitCalled = true;

        if (throttle.isInProfile(now)) {
            // Only admitted requests are counted, so curRate measures admitted load, not offered
            // load.
            rateSmoother.increment(now); // Update average over a multi-second window.
            if (tc.isDebugEnabled())
                Tr.debug(tc, "MOPC(" + serverPath + "): shouldAdmit: true");
            return true;
        } else {
            ++rejectCount;
            if (tc.isDebugEnabled())
                Tr.debug(tc, "MOPC(" + serverPath + "): shouldAdmit: false");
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
             * The algorithm for updating is:
             *
             * mtp = heap used per request = (heapCur - heapBase) * window / count
             *
             * limit = (heapHigh - heapBase) / mtp
             *
             * The limit is then scaled down as usageFraction = heapCur / heapMax moves
             * between the low and high crowbar limits. Below the low fraction
             * (lowFraction) of the maximum heap size the best rate limit is only raised.
             */

            // TODO: Use something more accurate for heap usage as soon as it is decided.
            long heapCur = getLong(odc.serverHeapCur, -1);
            if (heapCur < 0) {
                // Until the MOP server is keeping track of this, don't do anything...
                if (AC.tc.isDebugEnabled()) {
                    Tr.debug(AC.tc, "MOPC(" + serverPath + "): no current heap setting");
                }
                return;
            }

            // TODO: Use something more accurate for heap usage as soon as it is decided.
            long heapMax = getLong(odc.serverHeapMax);
            long heapHigh = getLong(odc.serverHeapHigh); // This is hi already. Don't adjust further.
            long heapBase = getLong(odc.serverHeapBase);

            long now = OdrUtil.getNow();

            // Use the average over the recent past:
            rateSmoother.getAverageRate(now, windowMS, rateData);
            // Admitted requests per millisecond, the same units as limit and the bucket rate. It
            // is 0 when the measured window is 0.
            double curRate = fraction(rateData.count, rateData.windowMS);

            double usageFraction = fraction(heapCur, heapMax);
            double highFraction = fraction(heapHigh, heapMax);

            double mtp = 0;
            double limit;

            // Within 1% of heapBase, or with no admitted traffic, this falls back to
            // bestRateLimit, which is -1 until set. Otherwise heapCur exceeds heapBase and count
            // is positive, so mtp is positive and finite. Example: 400 MB above base over a 5000
            // ms window with 100 requests gives an mtp of 20000 MB·ms. With 800 MB of headroom
            // that allows 0.04 requests per ms, or 40 per second.
            if ((heapCur < 1.01 * heapBase) || (curRate <= 0.0)) {
                // Unknown data at extremely low usage, do not allow further reduction.
                limit = bestRateLimit;
            } else {
                // How much heap is used by each request?

                // Use windowMS and rateData.windowMS to avoid under counting high
                // usage over a short window.
                // TODO: do it coming out of a lull as well.
                mtp = (double) (heapCur - heapBase) * Math.max(windowMS, rateData.windowMS) / rateData.count;

                // And this gives the max possible limit before hitting high
                limit = Math.max(0, (heapHigh - heapBase) / mtp);
            }

            double rateLimit;
            // Kept only for the trace below.
            double prevRateLimit = this.bestRateLimit;

            // This is false only when falling back to a bestRateLimit still at -1. The else branch
            // then reports the old value.
            if (limit >= 0) {

                // Stretch low and high watermark limits in the area above "highFraction",
                // which is the point where heap usage is minimal. This limits the range
                // of the crowbar, yet still makes it reasonably sensitive.

                double crowbarHighLimit = highFraction + (1.0 - highFraction) * cfg.getMOPCrowbarHi();
                double crowbarLowLimit = highFraction + (1.0 - highFraction) * cfg.getMOPCrowbarLo();

                if (crowbarLowLimit >= crowbarHighLimit) {
                    // degenerate case - if these overlap limit set by usageFraction==highFraction
                    rateLimit = limit;
                } else {
                    // The factor is 1 at or below the low crowbar limit, 0 at or above the high
                    // one, and linear in between.
                    rateLimit = limit * Math.min(1.0, Math.max(0.0, (crowbarHighLimit - usageFraction) / (crowbarHighLimit - crowbarLowLimit)));
                }

                // Save bestRateLimit and set rateLimit if we have done something since the best was set.

                if (usageFraction >= lowFraction) {
                    // At or above lowFraction the best limit follows each update, up or down.
                    // Below it the limit is only raised, and only once it is positive. So a limit
                    // is first installed only after usage has reached lowFraction.
                    this.bestRateLimit = rateLimit;
                } else if (this.bestRateLimit > 0) {
                    this.bestRateLimit = Math.max(this.bestRateLimit, rateLimit);
                }

                // The bucket gets this update's rateLimit; bestRateLimit only decides whether to
                // set it. Capacity is the rate times the configured milliseconds, e.g. 0.04 per ms
                // over 2000 ms gives 80 tokens.
                if (this.bestRateLimit > 0) {

                    // Max number of milliseconds of debt allowed is config parameter.

                    // Set it with current time - deals with fact that usage fraction may
                    // no longer be the same as when it was set. Note that this means there
                    // may be a delay in a dropping load and raising the rate if the lull
                    // pre-dates the update.

                    throttle.setParams(rateLimit, rateLimit * cfg.getAC3TokenBucketMS(), now);
                }

            } else {
                // No limit known yet; keep the previous best.
                rateLimit = prevRateLimit;
            }

            if (AC.tc.isDebugEnabled()) {
                Tr.debug(AC.tc, "MOPC(" + serverPath + "): update: rateLimit=" + rateLimit
                                + ", curRate=" + curRate
                                + ", highHeap=" + heapHigh
                                + ", curHeap=" + heapCur
                                + ", baseHeap=" + heapBase
                                + ", mtp=" + mtp
                                + ", rejectCount=" + rejectCount
                                + ", limit=" + limit
                                + ", prevRateLimit=" + prevRateLimit
                                + ", bestRateLimt=" + this.bestRateLimit
                                + ", throttle=" + throttle.fmtState());
            }

        } catch (Exception e) {
            if (AC.tc.isDebugEnabled()) {
                Tr.debug(AC.tc, "MOPC(" + serverPath + "): failure to update rate");
                e.printStackTrace(System.out);
            }
        }

        // The early return on a missing current heap skips this, so rejects keep accumulating
        // until a full update or a failure.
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
     * A zero denominator yields 0, so a heapMax of 0 gives a usageFraction of 0, which counts as
     * below lowFraction.
     */
    private double fraction(double i, double j) {
        if (j == 0.0) {
            return 0.0;
        }
        return i / j;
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
