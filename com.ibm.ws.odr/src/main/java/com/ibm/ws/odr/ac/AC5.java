/*
 * Caps a server's request arrival rate at the max rate it publishes in the target tree, using a
 * SpeedLimit with a configured burst factor. loadFromODC reads that rate, converts it from per
 * second to per millisecond and enables the policy; with no published rate every request is
 * admitted. When AC debug tracing is on, shouldAdmit also feeds arrival and departure speedometers
 * and traces them once per averaging window, and it drops them as soon as tracing is off.
 */
package com.ibm.ws.odr.ac;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrConfig;
import com.ibm.ws.odr.trace.AC;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.odr.SpeedLimit;
import com.ibm.wsspi.odr.SpeedOmeter;
import com.ibm.wsspi.odr.XdServiceContext;

/**
 * <p>Admission control policy implementation that limits request arrival rate to a fixed rate by
 * using a moving average speed limit. The speed limit is set based on the published max rate
 * setting of the server.</p>
 */
public class AC5 implements AdmissionControl {

   private final static TraceComponent tc = TrUtil.register(AC5.class);
   private final static TraceComponent actc = AC.tc;
   private final static OdrConfig cfg = OdrConfig.getInstance();
   private final static XDODCHelper odc = XDODCHelper.getXdInstance();
   private ODCNode server;
   private String serverName;
   private final SpeedLimit speedLimit;
   private SpeedOmeter arrivalRate = null;
   private SpeedOmeter departureRate = null;

   private boolean enabled;
   private long timeOfLastRateReport; //NB this is only updated when debug tracing is enabled

   public AC5(ODCNode server, ODCNode target) {
      this.serverName = OdrUtil.getPath(server);
      // Created outside the try, so a failure here propagates unwrapped rather than as a
      // RuntimeException.
      this.speedLimit = OdrManagerFactory.getManager().createSpeedLimit(serverName);
      try {
         this.server = server;
         loadFromODC();
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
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
   public void loadFromODC() {
      try {
         // Holds the shared tree's lock while refreshing and reading the server node.
         synchronized (TargetTree.getTree()) {
            ODCNode freshServer = TargetTree.getTree().refreshNode(this.server);
            if (freshServer != null) {
               //distribute max rate setting
               Float maxRate = (Float) freshServer.getProperty(odc.serverMaxRate);
               double limit = 0;
               int burstFactor = 0;
               if (maxRate != null) {
                  limit = maxRate.doubleValue();
                  // The burst factor is applied only together with a published rate.
                  burstFactor = cfg.getAC5BurstFactor();

                  /* Since SpeedLimit measures limit and speed in events/ms, and ODR measures
                   * throughput in requests/sec, divide by 1000.
                   */
                  speedLimit.setMaxSpeed(limit / 1000.);
                  speedLimit.setBurstFactor(burstFactor);
                  enabled = true;
               } else {
                  // Disabling leaves the last speed limit settings in place; shouldAdmit simply
                  // bypasses them.
                  enabled = false;
               }
               if (actc.isDebugEnabled())
                  Tr.debug(actc, "AC(" + this.serverName + "): setSpeedLimit limit=" + limit + ", burstFactor=" + burstFactor + ", enabled=" + enabled);
            }
         }

      } catch (Exception ex) {
         // On failure enabled and the speed limit keep their previous settings.
         TrUtil.warning(ex, this, "AC5.setIsEnabled", tc);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized boolean shouldAdmit(XdServiceContext context) {
      long now = OdrUtil.getNow();

      if (actc.isDebugEnabled()) {
         long averagingWindowInMs = OdrConfig.getInstance().getMOPAveragingWindowInMs();
         // The meters are created lazily when tracing turns on and start a fresh reporting window.
         if (this.arrivalRate == null) {
            long intervalLenInMs = OdrConfig.getInstance().getMOPIntervalLenInMs();
            this.arrivalRate = OdrManagerFactory.getManager().createSpeedOmeter("arrival", averagingWindowInMs, intervalLenInMs);
            this.departureRate = OdrManagerFactory.getManager().createSpeedOmeter("departure", averagingWindowInMs, intervalLenInMs);
            this.timeOfLastRateReport = now;
         }
         if (now - this.timeOfLastRateReport >= averagingWindowInMs) {
            Tr.debug(actc, "AC(" + serverName + "): arrivalRate: " + this.arrivalRate);
            Tr.debug(actc, "AC(" + serverName + "): departureRate: " + this.departureRate);
            this.timeOfLastRateReport = now;
         }
         // Every arrival is counted, including those admitted while the policy is disabled.
         this.arrivalRate.tick(now);
      } else {
         // Dropping the meters when tracing is off means turning it back on restarts the
         // measurements from scratch.
         this.arrivalRate = null;
         this.departureRate = null;
      }

      if (!enabled) {
         if (tc.isDebugEnabled())
            Tr.debug(tc, "AC not enabled for server=" + serverName);
         return true;
      }

      if (this.speedLimit.permit(now)) {
         // Departures count only the requests the speed limit admits, so comparing the two meters
         // shows the rejected share.
         if (this.departureRate != null)
            this.departureRate.tick(now);
         if (tc.isDebugEnabled())
            Tr.debug(tc, "AC(" + this.serverName + "): shouldAdmit: true");
         return true;
      }
      if (tc.isDebugEnabled())
         Tr.debug(tc, "AC(" + this.serverName + "): shouldAdmit: false");
      return false;
   }

   @Override
   public int compareTo(Object o) {
      //nop
      return 0;
   }
}
