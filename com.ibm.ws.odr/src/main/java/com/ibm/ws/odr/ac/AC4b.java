/*
 * Gates each request for one server through a Throttle and keeps retuning that throttle's max rate
 * from the heap figures the server publishes in the target tree. The constructor seeds the max
 * rate from the storage service (server key first, then cluster key) or from the configured
 * default. It then reads the heap settings, and if no stored rate was found it registers for
 * storage availability updates so it can retry. shouldAdmit counts rejections and, once per
 * averaging window, calls updateRateLimit, which ramps the rate up while heap is under the high
 * mark and down above it. The best rates seen are written back to storage.
 */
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
 * <p>Admission control policy implementation that adjusts the throttle based on the observed
 * heap usage of this server.</p>
 */
public class AC4b implements AdmissionControl, StorageServiceListener {

   private final static TraceComponent tc = TrUtil.register(AC4b.class);
   private final static TraceComponent actc = AC.tc;
   private final static OdrConfig cfg = OdrConfig.getInstance();
   private final static XDODCHelper odc = XDODCHelper.getXdInstance();
   private ODCNode server;
   private final String serverName;
   private final Throttle throttle;
   private final StorageService storageService;
   private final String serverStorageName;
   private String clusterStorageName = null;
   private boolean loadedFromStorage = false;
   private int rejectCount = 0;
   private long timeOfLastHeapChange = 0;
   private long timeOfLastRateChange = 0;
   private long timeOfLastRampUp = 0;
   private long timeOfLastRampDown = 0;
   private boolean shouldAdmitCalled = false;
   private int leastRateAtWhichHeapChangeOccurs = Integer.MAX_VALUE;
   /**
    * Highest current rate seen with heap at or below the high mark, or loaded from storage; it
    * only ever increases.
    */
   private int bestMaxRate = 0;

   private boolean enabled;
   private long maxHeap = 0;
   private long highHeap = 0;
   private long curHeap = 0;

   /**
    * Change in max rate per unit change of heap-to-high fraction, fitted from two saturated
    * measurements; zero means no fit yet, and only positive fits replace it.
    */
   private float slope = 0f;
   private int prevSlopePointMaxRate = 0;
   private float prevSlopePointHighFraction = 0;
   private boolean warmUpComplete = false;

   public AC4b(ODCNode server, ODCNode target) {
      try {
         this.server = server;
         this.serverName = OdrUtil.getPath(server);
         this.serverStorageName = "AC.server." + serverName;
         int intervalLen = (int) cfg.getMOPIntervalLenInMs();
         // Rounds up so the window is never shorter than configured, e.g. a 1000 ms interval and a
         // 2500 ms window give (2500 + 999) / 1000 = 3 intervals.
         int windowIntervals = (int) ((cfg.getMOPAveragingWindowInMs() + intervalLen - 1) / intervalLen);
         this.throttle = new Throttle(serverName, intervalLen, windowIntervals);
         this.storageService = StorageServiceFactory.getStorageService();

         if (!loadFromStorage()) {
            if (cfg.getMOPDefaultInitialMaxRatePerSec() >= 0) {
               // Converts a per-second default into a count per averaging window, e.g. 50 per
               // second with a 3000 ms window gives 150.
               int initialRate = (int) (cfg.getMOPDefaultInitialMaxRatePerSec() * (throttle.getAveragingWindowInMs() / 1000.0));
               if (actc.isDebugEnabled())
                  Tr.debug(actc, "AC: initial default max rate for " + serverName + " is " + initialRate);
               throttle.setMaxRate(initialRate);
            } else {
               if (actc.isDebugEnabled())
                  Tr.debug(actc, "AC: no initial max rate for " + serverName);
            }
            // Registered only when storage supplied no rate, so a later availability update can
            // retry loadFromStorage.
            storageService.addStorageServiceListener(this);
         }
         loadFromODC();
         // Depends on loadFromODC having just set enabled from the published heap marks.
         if (this.enabled)
            updateRateLimit();
         else if (actc.isDebugEnabled())
            Tr.debug(actc, "AC: disabled for " + serverName);

      } catch (Exception ex) {
         // Any failure while building the throttle or reading storage or the tree aborts
         // construction as an unchecked exception.
         throw new RuntimeException(ex);
      }
   }

   public String getName() {
      return throttle.getName();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void loadFromODC() {
      try {
         // Holds the shared tree's lock so the refresh and the three property reads see one
         // consistent node.
         synchronized (TargetTree.getTree()) {
            ODCNode freshServer = TargetTree.getTree().refreshNode(this.server);
            if (freshServer != null) {
               this.maxHeap = getLong(freshServer, odc.serverHeapMax, 0L);
               this.highHeap = getLong(freshServer, odc.serverHeapHigh, 0L);
               this.curHeap = getLong(freshServer, odc.serverHeapCur, 0L);
               // Enabled only when a high heap mark is published and lies below the max heap, e.g.
               // high 0, or high equal to max, disables admission control.
               this.enabled = highHeap > 0 && highHeap < maxHeap;
               if (actc.isDebugEnabled())
                  Tr.debug(actc, "loadFromODC: server=" + serverName + ", maxHeap=" + maxHeap + ", highHeap=" + highHeap + ", enabled=" + enabled);
            }
         }

      } catch (Exception ex) {
         // On failure the heap fields and enabled keep their previous values.
         TrUtil.warning(ex, this, "AC4.setIsEnabled", tc);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized boolean shouldAdmit(XdServiceContext context) {
      if (!enabled) {
         if (tc.isDebugEnabled())
            Tr.debug(tc, "AC not enabled for server=" + serverName);
         return true;
      }

      long now = OdrUtil.getNow();
      // On the first call all timers start from now, so the first automatic adjustment waits a
      // full averaging window.
      if (!shouldAdmitCalled) {
         if (actc.isDebugEnabled())
            Tr.debug(actc, "AC: load is starting for server=" + serverName);
         timeOfLastRampDown = now;
         timeOfLastRampUp = now;
         timeOfLastRateChange = now;
      }
      shouldAdmitCalled = true;
      long averagingWindowInMs = throttle.getAveragingWindowInMs();
      // Automatic adjustments here pass heapChanged false and run only once more than a window has
      // passed since the last rate change.
      if (now - timeOfLastRateChange > averagingWindowInMs)
         updateRateLimit(false, now);

      if (throttle.permit()) {
         if (tc.isDebugEnabled())
            Tr.debug(tc, "AC(" + serverName + "): shouldAdmit: true");
         return true;
      }
      // Rejections mark the throttle as saturated for the next updateRateLimit pass.
      ++rejectCount;
      if (tc.isDebugEnabled())
         Tr.debug(tc, "AC(" + serverName + "): shouldAdmit: false");
      return false;
   }

   public synchronized void updateRateLimit() {
      updateRateLimit(true, OdrUtil.getNow());
   }

   /**
    * Update the throttle rate limit based on the heap used for this server.
    * 
    * @param heapChanged true if heap used for this server has changed
    * @param now time of the heap measurement, or the current time
    */
   public synchronized void updateRateLimit(boolean heapChanged, long now) {
      try {
         ODCNode freshServer = TargetTree.getTree().refreshNode(this.server);
         // This local heap value shadows the curHeap field, which only loadFromODC sets; highHeap
         // and maxHeap still come from loadFromODC.
         long curHeap = (freshServer == null) ? 0L : getLong(freshServer, odc.serverHeapCur, 0L);
         if (curHeap <= 0 || highHeap <= 0) {
            if (actc.isDebugEnabled())
               Tr.debug(actc, "AC(" + serverName + "): no current or high heap setting");
            return; //heap or high heap currently not published
         }

         int curRate = this.throttle.getCurRate(now);
         if (curRate < 0) {
            if (actc.isDebugEnabled())
               Tr.debug(actc, "AC(" + serverName + "): current rate not yet calculated");
            return; //current rate not yet calculated
         }

         float usage = fraction(curHeap, maxHeap);
         // Current heap relative to the high mark, e.g. 600 used with a high mark of 800 gives
         // 0.75; fraction returns NaN for a zero max heap.
         float highFraction = fraction(curHeap, highHeap);
         int newRate = 0;
         String changeType = null;
         int maxRate = throttle.getMaxRate();
         long averagingWindowInMs = throttle.getAveragingWindowInMs();
         // The throttle counts as saturated only when the current rate reaches this share of the
         // max rate.
         int minRampUpRate = (int) (throttle.getMaxRate() * cfg.getMOPMinRampUpRateFactor());
         boolean ratePeriodElapsed = now - this.timeOfLastRateChange >= averagingWindowInMs;
         boolean rampUpPeriodElapsed = now - this.timeOfLastRampUp >= averagingWindowInMs;
         boolean rampDownPeriodElapsed = now - this.timeOfLastRampDown >= averagingWindowInMs;
         // Without a new heap reading, ramp-up waits twice the averaging window since the last
         // reading.
         boolean heapChangePeriodElapsed = now - this.timeOfLastHeapChange >= 2 * averagingWindowInMs;

         if (heapChanged) {
            if (actc.isDebugEnabled())
               Tr.debug(actc, "AC(" + serverName + "): heapChange: usage=" + usage + ", highFraction=" + highFraction);
            this.timeOfLastHeapChange = now;
            if (curRate < leastRateAtWhichHeapChangeOccurs)
               leastRateAtWhichHeapChangeOccurs = curRate;
         }

         // Saturated means at least one rejection since the last pass and a current rate near the
         // max.
         boolean saturating = rejectCount > 0 && curRate >= minRampUpRate;
         if (heapChanged && ratePeriodElapsed && saturating) {
            //record data for approx line between maxRate and heap
            if (actc.isDebugEnabled())
               Tr.debug(actc, "AC(" + serverName + "): slopePoint: maxRate=" + maxRate + ", highFraction=" + highFraction);
            // A slope needs a previous point and distinct coordinates, which also avoids dividing
            // by zero, e.g. points (100, 0.5) and (140, 0.7) give 40 / 0.2 = 200.
            if (prevSlopePointMaxRate > 0 && highFraction != prevSlopePointHighFraction && maxRate != prevSlopePointMaxRate) {
               float newSlope = (maxRate - prevSlopePointMaxRate) / (highFraction - prevSlopePointHighFraction);
               if (actc.isDebugEnabled())
                  Tr.debug(actc, "AC(" + serverName + "): setSlope: oldSlope=" + slope + ", newSlope=" + newSlope);
               if (newSlope > 0)
                  slope = newSlope;
            }
            prevSlopePointMaxRate = maxRate;
            prevSlopePointHighFraction = highFraction;
         }

         if (highFraction <= 1.0) { //heap at or below the high mark
            boolean newBestMaxRate = curRate > bestMaxRate;
            if (newBestMaxRate) {
               if (actc.isDebugEnabled())
                  Tr.debug(actc, "AC(" + serverName + "): storeMaxRate: type=server, maxRateOld=" + bestMaxRate + ", maxRateNew=" + curRate);
               bestMaxRate = curRate;
               storeMaxRate(serverStorageName, bestMaxRate);
            }
            // Heap has reached the max zone just under the high mark, so warm-up is over and a new
            // best rate is also published under the cluster key.
            if (highFraction >= cfg.getMOPMaxZoneFactor()) {
               markWarmUpComplete();
               if (newBestMaxRate) {
                  if (actc.isDebugEnabled())
                     Tr.debug(actc, "AC(" + serverName + "): storeMaxRate: type=cluster, maxRate=" + bestMaxRate);
                  storeMaxRate(getClusterStorageName(), bestMaxRate);
               }
            } else if (saturating && rampUpPeriodElapsed && (heapChanged || heapChangePeriodElapsed)) {
               if (slope != 0) {
                  // Aims heap at the midpoint between the max zone factor and the high mark, e.g.
                  // zone factor 0.9 targets 0.95; with highFraction 0.75, slope 200 and maxRate
                  // 140 the new rate is 140 + 0.2 × 200 = 180.
                  newRate = maxRate + (int) (((1.0f + cfg.getMOPMaxZoneFactor()) / 2.0f - highFraction) * slope);
                  changeType = "slopeRampUp";
                  this.timeOfLastRampUp = now;
               } else {
                  // Scales up by the remaining headroom, e.g. ramp-up factor 0.5, highFraction 0.6
                  // and maxRate 100 give 100 × (1 + 0.5 × 0.4) = 120.
                  newRate = (int) (maxRate * (1.0f + cfg.getMOPRampUpFactor() * (1.0f - highFraction)));
                  changeType = "fractionalRampUp";
                  this.timeOfLastRampUp = now;
               }
            }
         } else if (rampDownPeriodElapsed) { //heap above the high mark, ramp down
            if (this.slope != 0) {
               // Same target as slope ramp-up; highFraction above 1 makes the added term negative.
               newRate = maxRate + (int) (((1.0f + cfg.getMOPMaxZoneFactor()) / 2.0f - highFraction) * slope);
               changeType = "slopeRampDown";
            } else {
               // Shrinks in proportion to the overshoot, e.g. ramp-down factor 2, highFraction 1.1
               // and maxRate 100 give 100 × (1 − 0.2) = 80.
               newRate = (int) (maxRate * (1.0f - cfg.getMOPRampDownFactor() * (highFraction - 1.0f)));
               changeType = "fractionalRampDown";
            }
            this.timeOfLastRampDown = now;
         }

         // No change is applied unless one of the four cases chose a type, so ramp timers only
         // move with an actual change.
         if (changeType != null) {
            if (actc.isDebugEnabled())
               Tr.debug(actc, "AC(" + serverName + "): rateChange: type=" + changeType + ", maxRateOld=" + throttle.getMaxRate() + ", maxRateNew=" + newRate);
            throttle.setMaxRate(newRate);
            this.timeOfLastRateChange = now;
         }
      } catch (Exception ex) {
         TrUtil.warning(ex, this, "AC4b.updateRateLimit", tc);
      }
      // Reached after a full pass or a caught exception but not after the early returns above, so
      // rejections keep accumulating until a pass gets this far.
      this.rejectCount = 0;
   }

   private long getLong(ODCNode node, ODCPropertyDescriptor descriptor, long defaultValue) throws Exception {
      // Assumes the property holds a Long; an absent property yields the default.
      Long result = (Long) node.getProperty(descriptor);
      if (result == null)
         return defaultValue;
      else
         return result;
   }

   private float fraction(long numerator, long denominator) {
      if (denominator == 0) {
         // NaN makes every comparison false, so callers must rule out a zero denominator when the
         // result drives a decision.
         return Float.NaN;
      }
      return ((float) numerator) / denominator;
   }

   private void storeMaxRate(String storageName, int maxRate) {
      // A null name, from an unresolved cluster, or unavailable storage skips the write silently;
      // write failures are only logged.
      if (storageName == null)
         return;

      if (storageService.isAvailable()) {
         try {
            storageService.setValue(storageName, new Integer(maxRate));
            if (tc.isDebugEnabled())
               Tr.debug(tc, "AC: stored " + storageName + "=" + maxRate);

         } catch (Exception ex) {
            TrUtil.warning(ex, this, "AC4.storeMaxRate", tc);
         }
      }
   }

   private String getClusterStorageName() {
      // The cluster key is cached after the first success; missing server or cluster nodes return
      // null and are retried on the next call.
      if (clusterStorageName == null) {
         try {
            ODCTree tree = TargetTree.getTree();
            synchronized (tree) {
               ODCNode freshServer = tree.refreshNode(this.server);
               if (freshServer == null)
                  return null;
               ODCNode cluster = freshServer.getNode(odc.cluster);
               if (cluster != null)
                  clusterStorageName = "AC.cluster." + OdrUtil.getPath(cluster);
               else
                  return null;
            }
         } catch (Exception ex) {
            TrUtil.warning(ex, this, "AC4.getClusterStorageName", tc);
         }
      }
      return clusterStorageName;
   }

   private boolean loadFromStorage() {
      if (loadedFromStorage)
         return true;
      if (storageService.isAvailable()) {
         // Set before the reads, so once storage has been available, later calls return true even
         // if that attempt found nothing or failed.
         loadedFromStorage = true;
         try {
            // The server's own key takes precedence; the cluster key is consulted only when it
            // holds nothing.
            Integer maxRate = (Integer) storageService.getValue(serverStorageName, cfg.getMOPStorageServiceWaitTimeInMs());
            if (actc.isDebugEnabled())
               Tr.debug(actc, "AC: loaded max rate " + maxRate + " from " + serverStorageName);
            if (maxRate == null) {
               String storageName = getClusterStorageName();
               if (storageName != null) {
                  maxRate = (Integer) storageService.getValue(storageName, cfg.getMOPStorageServiceWaitTimeInMs());
                  if (actc.isDebugEnabled())
                     Tr.debug(actc, "AC: loaded max rate " + maxRate + " for server " + serverName + " in cluster " + storageName);
               }
            }
            if (maxRate == null)
               return false;
            else {
               int rate = maxRate.intValue();
               // A stored rate is applied only if it exceeds the best rate already known.
               if (rate > bestMaxRate) {
                  if (actc.isDebugEnabled())
                     Tr.debug(actc, "AC: setting max rate from storage for " + serverName + " to " + rate);
                  throttle.setMaxRate(rate);
                  bestMaxRate = rate;
               }
               return true;
            }
         } catch (Exception ex) {
            TrUtil.warning(ex, this, "AC4.loadFromStorage", tc);
            return false;
         }
      }
      return false;
   }

   @Override
   public int compareTo(Object o) {
      // Every instance compares equal to every other object.
      return 0;
   }

   @Override
   public synchronized void storageServiceAvailabilityUpdate(boolean storageAvailable) {
      if (actc.isDebugEnabled())
         Tr.debug(actc, "AC(" + serverName + "): storage service available is " + storageAvailable);
      // Stored rates are only useful before the heap has reached the max zone; loadFromStorage
      // itself does nothing further once it has run with storage available.
      if (storageAvailable && !warmUpComplete)
         loadFromStorage();
   }

   private void markWarmUpComplete() {
      // Warm-up completion is one-way and is never cleared.
      if (!warmUpComplete) {
         warmUpComplete = true;
         if (tc.isDebugEnabled())
            Tr.debug(actc, "AC(" + serverName + "): warm up is complete");
      }
   }
}
