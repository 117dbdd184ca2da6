package com.ibm.ws.odr.ac;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrConfig;
import com.ibm.ws.odr.throttle.Throttle;
import com.ibm.ws.odr.trace.AC;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCTree;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.XdServiceContext;
import com.ibm.wsspi.storage.StorageService;
import com.ibm.wsspi.storage.StorageServiceFactory;
import com.ibm.wsspi.storage.StorageServiceListener;

/**
 * Admission Control for Monitor-Once-Push (MOP).
 * 
 * This controller doesn't operate without ODC heap max/high values.
 * 
 * Once the server's current heap is above the high heap value, the admission control ramps the
 * max rate down. Once the server drops back below the high heap value, the admission control
 * attempts to ramp up again, in order to increase the cluster capacity. The ramp up stops once
 * the server is in the max zone.
 */

public class AC4 implements AdmissionControl, StorageServiceListener {

    private static final TraceComponent tc = TrUtil.register(AC4.class);
    private static final TraceComponent actc = AC.tc;

    private static final OdrConfig cfg = OdrConfig.getInstance();

    @SuppressWarnings("restriction")
    private static final XDODCHelper odc = XDODCHelper.getXdInstance();

    @SuppressWarnings("restriction")
    private ODCNode server;
    private final String serverName;
    private final Throttle throttle;
    private final StorageService storageService;
    private final String serverStorageName;
    private String clusterStorageName = null;
    private boolean loadedFromStorage = false;

    private int rejectCount = 0;
    private long timeOfLastUpdateAttempt = 0;
    private boolean shouldAdmitCalled = false; // true if any transactions are attempted

    private int bestMaxRate = 0; // high water mark for the max rate
    private boolean enabled;
    private long maxHeap = 0;
    private long highHeap = 0;
    private float prevHighFraction = Float.MAX_VALUE;
    private int prevMaxRate = Integer.MAX_VALUE;
    
    @SuppressWarnings("restriction")
    public AC4(ODCNode server, ODCNode registryClusterNode) {
        try {
            this.server = server;

            serverName = OdrUtil.getPath(server);
            serverStorageName = "AC.server." + serverName;

            int intervalLength = (int) cfg.getMOPIntervalLenInMs();
            // Rounds up to whole intervals: a 10000 ms window with 3000 ms intervals gives 4
            // intervals, covering 12000 ms.
            int averagingWindowInIntervals = (int)
                    ((cfg.getMOPAveragingWindowInMs() + intervalLength - 1) / intervalLength);

            this.throttle = new Throttle(serverName, intervalLength, averagingWindowInIntervals);
            this.storageService = StorageServiceFactory.getStorageService();

            // A stored rate takes precedence over the default. The listener is added only when
            // nothing was loaded, so a later availability callback can still load one.
            if (!loadFromStorage()) {
                if (cfg.getMOPDefaultInitialMaxRatePerSec() >= 0) {
                    // The configured value is per second, but the throttle counts per averaging
                    // window, so 20 per second over a 4000 ms window gives 80.
                    int initialMaxRate = (int) (cfg.getMOPDefaultInitialMaxRatePerSec()
                            * (throttle.getAveragingWindowInMs() / 1000.0));
                    if (actc.isDebugEnabled()) {
                        Tr.debug(actc, "AC: initial default max rate for "
                                + serverName + " is " + initialMaxRate);
                    }
                    throttle.setMaxRate(initialMaxRate); // set to pre-configured initial value
                } else {
                    if (actc.isDebugEnabled()) {
                        Tr.debug(actc, "AC: no initial max rate for " + serverName);
                    }
                }
                storageService.addStorageServiceListener(this);
            }

            loadFromODC();
            if (enabled) {
                updateRateLimit();
            } else {
                if (actc.isDebugEnabled()) {
                    Tr.debug(actc, "AC: disabled for " + serverName);
                }
            }

        } catch (Exception exc) {
            // Wraps checked failures so construction fails with an unchecked exception.
            throw new RuntimeException(exc);
        }
    }

    public String getName() {
        return throttle.getName();
    }

    public boolean isEnabled() {
        return enabled;
    }

    @SuppressWarnings("restriction")
    public synchronized void loadFromODC() {
        // The ODC heap sizes may still be 0 when this object is created, which leaves it
        // disabled. That is why this method is independent of other code, so it can be called
        // again when ODC is updated.
        try {
            synchronized (TargetTree.getTree()) {
                ODCNode sameServer = TargetTree.getTree().refreshNode(server);
                if (sameServer == null) return; // shouldn't happen
                maxHeap =
                        getLong(sameServer, odc.serverHeapMax, 0);
                highHeap =
                        getLong(sameServer, odc.serverHeapHigh, 0);
                // Enabled only when 0 < highHeap < maxHeap. ODC values still at 0 leave it
                // disabled until this is called again.
                enabled = (highHeap > 0 && highHeap < maxHeap);
                if (actc.isDebugEnabled()) {
                    Tr.debug(actc, "loadFromODC: maxHeap=" + maxHeap + ", highHeap=" + highHeap + ", enabled=" + enabled);
                }
            }
        } catch (Exception exc) {
            TrUtil.warning(exc, this, "AC4.setIsEnabled", tc);
        }
    }

    /**
     * Called for new requests. Updates the rate limit if necessary and returns true if this request
     * should be allowed through according to the Throttle's current rate limit. The method is
     * synchronized because access to Throttle must be in arrival sequence order and from one thread
     * at a time.
     */
    public synchronized boolean shouldAdmit(XdServiceContext ctx) {
        // When disabled, every request is admitted and the rate is never updated.
        if (!enabled) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "AC not enabled");
            }
            return true;
        }

        long now = OdrUtil.getNow();

        if (!shouldAdmitCalled) {
            if (actc.isDebugEnabled()) {
                Tr.debug(actc, "AC: load is starting");
            }
            // Starting the timer at the first request makes the first request-triggered update
            // come a full window later rather than at once.
            timeOfLastUpdateAttempt = now;
        }
        shouldAdmitCalled = true;
        // Update rate limit if at least one averaging window has elapsed since the previous attempt to update.
        long awInMs = throttle.getAveragingWindowInMs();
        if (now - timeOfLastUpdateAttempt > awInMs) {
            updateRateLimit(false, now);
        }

        if (throttle.permit()) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "shouldAdmit: true");
            }
            return true;
        } else {
            rejectCount++;
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "shouldAdmit: false");
            }
            return false;
        }
    }

    /**
     * Updates the rate limit associated with the Throttle. The method is synchronized because
     * access to the Throttle must be in arrival sequence order and from one thread at a time.
     */
    public synchronized void updateRateLimit() {
        // With heapChanged true, a heap notification can ramp down but never ramp up.
        updateRateLimit(true, OdrUtil.getNow());
    }

    @SuppressWarnings("restriction")
    public synchronized void updateRateLimit(boolean heapChanged, long now) {
        try {
            ODCNode sameServer = TargetTree.getTree().refreshNode(server);
            long curHeap = (sameServer == null) ? 0 : getLong(sameServer, odc.serverHeapCur, 0);
            // This and the later early returns, except the ramp down, skip the rejectCount reset
            // at the end, so rejects keep accumulating.
            if (curHeap <= 0 || highHeap <= 0) { // nothing to do without current and high heap settings
                if (actc.isDebugEnabled()) {
                    Tr.debug(actc, "AC: no current or high heap setting");
                }
                return;
            }
            // NaN when maxHeap is 0; used only for trace.
            float curUsageFraction = fraction(curHeap, maxHeap);
            if (actc.isDebugEnabled()) {
                Tr.debug(actc, "AC: usage=" + curUsageFraction);
            }
            // Above 1 once the heap exceeds highHeap, e.g. 1100 over 1000 gives 1.1. highHeap > 0
            // is checked above, so this is never NaN.
            float curHighFraction = fraction(curHeap, highHeap); // how close to the high setting?
            int curRate = throttle.getCurRate(now);

            // A negative rate means the throttle has no measurement yet, so nothing changes.
            if (curRate < 0) {
                if (actc.isDebugEnabled()) {
                    Tr.debug(actc, "AC: current rate not yet calculated");
                }
                return;
            }

            // Throttle is over the high heap value. Need to ramp down now. Only the down side of
            // the heap is where we can force the server out of a hang, or avoid a server crash.
            if (curHeap > highHeap) {
                // Ramp down in proportion to how far the current heap is above the high value
                float highUsageFactor = (1 - cfg.getMOPRampDownFactor() * (curHighFraction - 1));

                // Rather than 1/curUsageFraction which seemed prone to go too low, seems better to
                // back off a small percentage of the way below the high value rather than attempting
                // to totally restore the server to its recommended high.
                bestMaxRate = (int) (throttle.getMaxRate() * highUsageFactor);
                // With a ramp-down factor of 2 and a curHighFraction of 1.1 the multiplier is 1 -
                // 2 * 0.1 = 0.8, so a max rate of 100 drops to 80. The multiplier reaches 0 at a
                // curHighFraction of 1.5.
                if (actc.isDebugEnabled()) {
                    Tr.debug(actc, "AC: ramp down: maxRate="
                            + throttle.getMaxRate() + "->" + bestMaxRate);
                }
                throttle.setMaxRate(bestMaxRate);
                // Restarting the timer makes the next request-triggered update wait a full window
                // after this cut. Storing overwrites the server's stored rate with the lowered
                // value. prevMaxRate is left unchanged.
                timeOfLastUpdateAttempt = now;
                storeMaxRate(serverStorageName, bestMaxRate);
                rejectCount = 0;
                prevHighFraction = curHighFraction;
                return;
            }

            // If triggered by a heap change rather than by a request, don't try to ramp up.
            if (heapChanged) {
                if (actc.isDebugEnabled()) {
                    Tr.debug(actc, "AC: triggered by heap change; do nothing");
                }
                return;
            }
            timeOfLastUpdateAttempt = now;

            // For example, with a max zone factor of 0.9 and a highHeap of 1000, a current heap of
            // 900 or more is in the max zone.
            boolean inMaxZone = curHighFraction >= cfg.getMOPMaxZoneFactor();

            // bestMaxRate is the highest observed rate and is stored per server. The cluster value
            // is written only once warm up reaches the max zone and the cluster node is known.
            if (curRate > bestMaxRate) {
                if (actc.isDebugEnabled()) {
                    Tr.debug(actc, "AC: bestMaxRate " + bestMaxRate + "->" + curRate);
                }
                bestMaxRate = curRate;
                storeMaxRate(serverStorageName, bestMaxRate);
                if (inMaxZone) {
                    if (actc.isDebugEnabled()) {
                        Tr.debug(actc, "AC: warm up is complete; max rate is " + bestMaxRate);
                    }
                    storeMaxRate(getClusterStorageName(), bestMaxRate);
                }
            }

            // Throttle is below the high heap value. Try to ramp up now.
            // Need to be seeing somewhere above a minimal rate of transactions.
            if (actc.isDebugEnabled()) {
                Tr.debug(actc, "AC: rejectCount=" + rejectCount + ", inMaxZone=" + inMaxZone);
            }

            // If the recent rate of requests (curRate) is below a minimum threshold, we shouldn't be
            // probing the limits of the server, lest we end up with a very inaccurate maxRate.
            int minRampUpRate = (int) (throttle.getMaxRate() * cfg.getMOPMinRampUpRateFactor());
            if (actc.isDebugEnabled()) {
                Tr.debug(actc, "AC: inMaxZone=" + inMaxZone + ", rejectCount=" + rejectCount
                        + ", curRate=" + curRate + ", minRampUpRate=" + minRampUpRate);
            }
            // Ramp up only if requests were rejected since the last reset, the heap is below the
            // max zone, and traffic reaches minRampUpRate. For example, a max rate of 100 and a
            // factor of 0.5 give a minRampUpRate of 50.
            if (!inMaxZone && rejectCount > 0 && curRate >= minRampUpRate) {
                // Ramp up by either:
                // 1) The slope of the line formed by the last curHighFraction, curMaxRate and
                // prevHighFraction, prevMaxRate
                // 2) The current max rate over curHighFraction
                int newMaxRate;
                int curMaxRate = throttle.getMaxRate();
                // Target the middle of the max zone.
                float targetFraction = (1 + cfg.getMOPMaxZoneFactor()) / 2;
              
                // The initial prev values are MAX_VALUE, so the first ramp up always takes this
                // branch. A max rate of 100 at a curHighFraction of 0.8 becomes 125.
                if (prevHighFraction >= curHighFraction || prevMaxRate >= curMaxRate) {
                    // Scale the max rate inversely to curHighFraction
                    newMaxRate = (int) (curMaxRate * 1.0F / curHighFraction);
                } else {
                    float maxRateSlope =
                        (curMaxRate - prevMaxRate) / (curHighFraction - prevHighFraction);
                    // Extrapolates along the line through the previous and current points to the
                    // middle of the max zone. Points (0.6, 80) and (0.7, 100) give a slope of 200.
                    // With a zone factor of 0.9 the target is 0.95, so the new rate is 100 + 200 *
                    // 0.25 = 150.
                    newMaxRate = curMaxRate + (int) (maxRateSlope * (targetFraction - curHighFraction));
                }

                if (actc.isDebugEnabled()) {
                    Tr.debug(actc, "AC: ramp up: maxRate=" + throttle.getMaxRate()
                            + "->" + newMaxRate + ", curRate=" + curRate + ", curHeap=" + curHeap
                            + ", highFraction=" + prevHighFraction + "->" + curHighFraction);
                }
               
                throttle.setMaxRate(newMaxRate);
                prevHighFraction = curHighFraction;
                // These form the earlier point for the next slope.
                prevMaxRate = newMaxRate;
            }
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "throttle=" + throttle.toString(curRate));
            }
        } catch (Exception exc) {
            TrUtil.warning(exc, this, "AC4.updateRateLimit", tc);
        }
        // Also reached after a caught exception.
        rejectCount = 0; // start counting rejects afresh for the next update
    }
    @SuppressWarnings("restriction")
    private long getLong(ODCNode node, ODCPropertyDescriptor prop, long defVal) throws Exception {
        Long lVal = (Long) node.getProperty(prop);
        return (lVal == null) ? defVal : lVal;
    }

    // Returns NaN when bottom is 0.
    private float fraction(long top, long bottom) {
        // NaN compares false with everything, so callers' comparisons fail instead of throwing.
        return (bottom == 0)
                ? Float.NaN
                : ((float) top) / ((float) bottom);
    }

    private void storeMaxRate(String storageName, int maxRate) {
        if (actc.isDebugEnabled()) {
            Tr.debug(actc, "AC: storing " + storageName + "=" + maxRate);
        }
        // The trace above is written even when the name is null and nothing is stored.
        if (storageName == null) return; // cluster storage name may not be known yet
        // When the store is unavailable the value is dropped, not queued.
        if (storageService.isAvailable()) {
            try {
                storageService.setValue(storageName, new Integer(maxRate));
            } catch (Exception exc) {
                TrUtil.warning(exc, this, "AC4.storeMaxRate", tc);
            }
        }
    }

    @SuppressWarnings("restriction")
    private String getClusterStorageName() {
        // The cluster node may not be available yet, so make multiple attempts to get the
        // cluster storage name.
        if (clusterStorageName == null) {
            // The name is cached once found; a null result is retried on the next call.
            try {
                ODCTree tree = TargetTree.getTree();
                synchronized (tree) {
                    ODCNode sameServer = tree.refreshNode(server);
                    if (sameServer == null) return null; // shouldn't happen
                    ODCNode clusterNode = sameServer.getNode(odc.cluster);
                    if (clusterNode != null) {
                        clusterStorageName = "AC.cluster." + OdrUtil.getPath(clusterNode);
                    } else {
                        return null;
                    }
                }
            } catch (Exception exc) {
                TrUtil.warning(exc, this, "AC4.getClusterStorageName", tc);
            }
        }
        return clusterStorageName;
    }

    private boolean loadFromStorage() {
        if (loadedFromStorage) return true;

        // Only load once the StorageService is available; otherwise wait for the availability callback.
        if (storageService.isAvailable()) {
            // The flag is set before reading, so an empty or failed read is never retried. Later
            // calls return true at the check above even if nothing was loaded.
            loadedFromStorage = true;
            try {
                Integer serverMaxRate =
                    (Integer) storageService.getValue(serverStorageName, cfg.getMOPStorageServiceWaitTimeInMs());
                if (actc.isDebugEnabled()) {
                    Tr.debug(actc, "AC: loaded max rate " + serverMaxRate + " from " + serverStorageName);
                }
                if (serverMaxRate == null) {
                    // Falls back to the cluster value, which this class writes only when a server
                    // reaches its max zone.
                    String clusterStorageName = getClusterStorageName();
                    if (clusterStorageName != null) {
                        serverMaxRate =
                            (Integer) storageService.getValue(clusterStorageName, cfg.getMOPStorageServiceWaitTimeInMs());
                        if (actc.isDebugEnabled()) {
                            Tr.debug(actc, "AC: loaded max rate " + serverMaxRate + " for server " + serverName
                                    + " in cluster " + clusterStorageName);
                        }
                    }
                }
                if (serverMaxRate == null) return false;
                int storedMaxRate = serverMaxRate.intValue();
                // Stored values only raise the max rate. A value at or below bestMaxRate is
                // ignored but still counts as loaded.
                if (storedMaxRate > bestMaxRate) {
                    if (actc.isDebugEnabled()) {
                        Tr.debug(actc, "AC: setting max rate from storage for "
                                + serverName + " to " + storedMaxRate);
                    }
                    throttle.setMaxRate(storedMaxRate);
                    bestMaxRate = storedMaxRate;
                }
                return true;
            } catch (Exception exc) {
                TrUtil.warning(exc, this, "AC4.loadFromStorage", tc);
            }
        }
        return false;
    }

    public int compareTo(Object obj) {
        return 0;
    }
    
    /**
     * call back event signalling the availability of the storage service, it could be registered as
     * a listerner for service events, for our clients' purposes, we signal the availabilty of the
     * storage service based on the active/failed state of the storage service
     */
    public synchronized void storageServiceAvailabilityUpdate(boolean isAvailable) {
        if (actc.isDebugEnabled()) {
            Tr.debug(actc, "AC: storage service available is " + isAvailable);
        }
        // isAvailable is ignored here. loadFromStorage checks availability itself and does nothing
        // after its first attempt.
        loadFromStorage();
    }
}
