package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.am.AlarmListener;
import com.ibm.ws.xd.arfm.config.WsmmConfigFactory;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.common.WsmmUtils;
import com.ibm.wsmm.common.XdServer;
import com.ibm.wsmm.grm.model.MemoryUtilCalculator;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsmm.rqm.ServerServantStats;
import com.ibm.wsmm.rqm.ServerStats;
import com.ibm.wsmm.rqm.ServerStatsTrigger;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCTree;
import com.ibm.wsspi.odc.xd.XDODCHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The part MOC2..MOC6 share.
 * <p>
 * Every second it samples the heap usage and keeps, through a MemoryUtilCalculator, the estimate
 * of the non-garbage (a drop in usage since the previous sample means a collection ran, so the
 * sample is a post-GC reading) and the lowest estimate seen, the server's base (its footprint
 * without load). On the broadcast period, or on the short period after a collection, it publishes
 * its ODC server properties (publish) in one ODC transaction. The samples go to the gateways with
 * the server stats (noteServerStats), as MOC1's do.
 * <p>
 * What each controller publishes is what the ODR's admission control of its number reads:
 * <ul>
 * <li>serverPercentageMemUsed (AC2): the estimate in percent of the high limit M1, above 100 when
 * over it;</li>
 * <li>serverHeapMax, serverHeapHigh, serverHeapLow, serverHeapBase, serverHeapCur (AC3, AC3b, AC4,
 * AC4b; bytes): the maximum heap, the high limit M1, the bound of "not high" M100, the base and the
 * estimate;</li>
 * <li>serverMaxRate (AC5; requests per second): while memory is high (the estimate above M100), the
 * rate of load-balanced work that fills the heap up to the high limit - the rate measured since
 * the last report divided by the fraction of the room between the base and M1 the estimate fills;
 * unset (no limit) while memory is not high, kept while no work is measured.</li>
 * </ul>
 */
public abstract class AbstractMOC implements MemoryOverloadController {

    private static final TraceComponent tc = Tr.register(AbstractMOC.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    protected static final XDODCHelper odc = XDODCHelper.getXdInstance();

    /**
     * One sample a second. With MAX_SAMPLES at 300, the buffer holds at most five minutes of
     * samples between two noteServerStats calls.
     */
    private static final long SAMPLE_INTERVAL_MS = 1000;
    private static final int MAX_SAMPLES = 300;

    protected final String cellName;
    protected final String nodeName;
    protected final String serverName;
    protected final GRMConfig grmConf;
    protected final MemoryUtilCalculator cal;
    protected final long maxHeapSizeKB;

    private final Runtime runtime = Runtime.getRuntime();
    private final AlarmPub alarmPub = new AlarmPub();
    private final AlarmListener sampler = new AlarmListener() {
        public void alarm(Object context) {
            tick();
        }
    };
    private ODCTree odcTree = null;

    // samples since the last noteServerStats, oldest first
    private int[] heapUsages = new int[8];
    private int[] ngEsts = new int[8];
    private long[] sampleTimes = new long[8];
    private int numSamples = 0;

    /**
     * -1 means no sample yet, so the first sample is never taken as a collection.
     */
    private long lastSampleKB = -1;
    /**
     * -1 means unset: the first estimate becomes the base, and after that the base only moves
     * down.
     */
    private long baseKB = -1;
    private long lastReportTime = 0;
    private boolean gcSinceReport = false;
    private final Map<String, Object> published = new LinkedHashMap<String, Object>();
    private long lastPublishTime = 0;
    // protocol family -> {triggers, admissibility tests, admissibility passes}
    private final Map<String, long[]> admissibility = new TreeMap<String, long[]>();

    // load-balanced work
    private final AtomicLong lbWork = new AtomicLong();
    private final Map<String, AtomicLong> lbWorkByFamily = new TreeMap<String, AtomicLong>();
    private long rateSince = System.currentTimeMillis();
    private double lbRate = 0;
    /**
     * null publishes "no limit". It stays null until memory is first high.
     */
    private Float maxRate = null;

    protected AbstractMOC(String cellName, String nodeName, String serverName, WsmmAdapter adapter, GRMConfig grmConf) {
        this.cellName = cellName;
        this.nodeName = nodeName;
        this.serverName = serverName;
        this.grmConf = grmConf;
        this.maxHeapSizeKB = runtime.maxMemory() / 1024;
        // Only an explicit false tells the calculator that collections may take time. null counts
        // as quick, unlike MOC1, which falls back to inspecting the JVM.
        Boolean quickly = grmConf.getGcReleasesQuickly();
        cal = new MemoryUtilCalculator(new XdServer(nodeName, serverName),
                quickly != null && !quickly.booleanValue(),
                grmConf.getHighMemUtilLimit(), grmConf.getMemoryMarginRatio(), adapter);
        // Clamped so a heap above Integer.MAX_VALUE KB does not wrap negative in the int cast.
        cal.setMaxHeapSize((int) Math.min(maxHeapSizeKB, Integer.MAX_VALUE));
        try {
            odcTree = odc.mgr.getTree("target");
        } catch (ODCException e) {
            Tr.error(tc, "MOC_ODCInitFailed", WsmmUtils.fmt(e));
        }
        Tr.info(tc, "MOC_Parm_MemBasic", new Object[] {
                new Long(maxHeapSizeKB * 1024), new Long(cal.getM100() * 1024), new Long(cal.getM1() * 1024) });
    }

    /**
     * The configuration the controllers of the cell use.
     */
    protected static GRMConfig config(String cellName, WsmmAdapter adapter) {
        WsmmConfigFactory.initializeOdc();
        return WsmmConfigFactory.getOdcCtl(cellName, adapter);
    }

    /**
     * @return true when the JVM has a maximum heap, without which there is nothing to protect
     */
    protected static boolean heapIsLimited() {
        // Runtime.maxMemory returns Long.MAX_VALUE when the heap has no limit.
        return Runtime.getRuntime().maxMemory() != Long.MAX_VALUE;
    }

    /**
     * Starts the periodic sampling.
     */
    protected final void start() {
        alarmPub.create(SAMPLE_INTERVAL_MS, sampler);
        if (tc.isDebugEnabled())
            Tr.debug(tc, name() + " for " + cellName + "/" + nodeName + "/" + serverName + " samples every "
                    + SAMPLE_INTERVAL_MS + " ms");
    }

    /**
     * Sets the controller's ODC properties of the server, inside an ODC transaction.
     *
     * @param server the server's ODC node
     * @param now the time of the sample
     * @param estimateKB the non-garbage estimate
     */
    protected abstract void publish(ODCNode server, long now, long estimateKB) throws ODCException;

    private void tick() {
        try {
            sample();
        } catch (RuntimeException e) {
            Tr.error(tc, "WSCP_GENLERR", new Object[] { "{" + name() + " " + cellName + "/" + nodeName + "/" + serverName + "}",
                    WsmmUtils.fmt(e) });
        } finally {
            // In finally so a failed sample still schedules the next one; the alarms are one-shot.
            alarmPub.create(SAMPLE_INTERVAL_MS, sampler);
        }
    }

    private void sample() {
        long now = System.currentTimeMillis();
        long heapKB = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        // A drop since the last sample means a collection ran, so this reading is post-GC.
        boolean gc = lastSampleKB >= 0 && heapKB < lastSampleKB;
        lastSampleKB = heapKB;
        cal.setMemoryUsageSample(heapKB, now, gc, grmConf.getHighMemUtilLimit(), grmConf.getMemoryMarginRatio(),
                grmConf.getMemUtilUpHalflife() * 1000, grmConf.getMemUtilDownHalflife() * 1000);
        long estimateKB = cal.getEstimateAssumingUp();
        boolean mustReport;
        // The lock covers only the state update. report runs after it is released because report
        // takes the odcTree lock and then this; holding this while taking odcTree would invert
        // that order.
        synchronized (this) {
            if (baseKB < 0 || estimateKB < baseKB)
                baseKB = estimateKB;
            addSample(heapKB, estimateKB, now);
            gcSinceReport |= gc;
            long sinceReport = now - lastReportTime;
            // Reports on the long period, or on the short one once a collection has run since the
            // last report. E.g. with periods of 30000 and 5000 ms, a GC 6 s after the last report
            // publishes then instead of at 30 s.
            mustReport = sinceReport >= grmConf.getMemoryOverloadProtectionControlBroadcastPeriodMS()
                    || (gcSinceReport && sinceReport >= grmConf.getMemoryOverloadProtectionControlBroadcastShortPeriodMS());
            if (mustReport) {
                lastReportTime = now;
                gcSinceReport = false;
            }
        }
        if (mustReport)
            report(now, estimateKB);
    }

    private void addSample(long heapKB, long estimateKB, long time) {
        // The arrays grow 8, 16, ..., 256, 300, then drop the oldest sample each time, so they
        // never exceed MAX_SAMPLES.
        if (numSamples == heapUsages.length) {
            if (heapUsages.length < MAX_SAMPLES) {
                int n = Math.min(MAX_SAMPLES, heapUsages.length * 2);
                heapUsages = WsmmUtils.realloc(heapUsages, n, false);
                ngEsts = WsmmUtils.realloc(ngEsts, n, false);
                sampleTimes = WsmmUtils.realloc(sampleTimes, n, false);
            } else {
                // full: drop the oldest
                System.arraycopy(heapUsages, 1, heapUsages, 0, numSamples - 1);
                System.arraycopy(ngEsts, 1, ngEsts, 0, numSamples - 1);
                System.arraycopy(sampleTimes, 1, sampleTimes, 0, numSamples - 1);
                numSamples--;
            }
        }
        // The stats arrays hold int KB, so larger values are clamped.
        heapUsages[numSamples] = (int) Math.min(heapKB, Integer.MAX_VALUE);
        ngEsts[numSamples] = (int) Math.min(estimateKB, Integer.MAX_VALUE);
        sampleTimes[numSamples] = time;
        numSamples++;
    }

    private void report(long now, long estimateKB) {
        // Without an ODC tree (its lookup failed at construction), nothing is ever published.
        if (odcTree == null)
            return;
        try {
            synchronized (odcTree) {
                ODCNode server = getServerFromODC();
                if (server == null) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, name() + ": server " + cellName + "/" + nodeName + "/" + serverName + " is not in the ODC");
                    return;
                }
                // All of a controller's properties go in one transaction, so readers see them
                // change together and a failure rolls all of them back.
                odcTree.beginTransaction("SetMemoryOverloadIndicator");
                try {
                    publish(server, now, estimateKB);
                    odcTree.commitTransaction();
                    synchronized (this) {
                        // lastPublishTime moves only after a commit.
                        lastPublishTime = now;
                    }
                } catch (Exception e) {
                    Tr.error(tc, "WSCP_GENLERR", new Object[] { "{cell=" + cellName + ", node=" + nodeName + ", server=" + serverName + "}",
                            WsmmUtils.fmt(e) });
                    odcTree.rollbackTransaction();
                }
            }
        } catch (ODCException e) {
            Tr.error(tc, "MOC_ThreReportErr", new Object[] { cellName + "/" + nodeName + "/" + serverName, WsmmUtils.fmt(e) });
        }
    }

    private ODCNode getServerFromODC() {
        ODCNode cell = odcTree.getRoot().getNode(odc.cell, cellName);
        ODCNode node = (cell == null) ? null : cell.getChild(odc.node, nodeName);
        return (node == null) ? null : node.getChild(odc.server, serverName);
    }

    // *** what the controllers publish ***

    protected void publishPercentage(ODCNode server, long estimateKB) throws ODCException {
        long m1 = cal.getM1();
        // E.g. an estimate of 600000 KB against an M1 of 800000 KB gives 75, and 900000 KB gives
        // 113. A non-positive M1 reads as 100.
        int percentage = (m1 <= 0) ? 100 : (int) Math.round(100.0 * estimateKB / m1);
        server.setIntProperty(odc.serverPercentageMemUsed, percentage);
        note("serverPercentageMemUsed", new Integer(percentage));
    }

    protected void publishHeap(ODCNode server, long estimateKB, boolean withBase) throws ODCException {
        setLong(server, odc.serverHeapMax, maxHeapSizeKB * 1024);
        setLong(server, odc.serverHeapHigh, cal.getM1() * 1024);
        setLong(server, odc.serverHeapLow, cal.getM100() * 1024);
        if (withBase)
            setLong(server, odc.serverHeapBase, getBaseKB() * 1024);
        setLong(server, odc.serverHeapCur, estimateKB * 1024);
    }

    protected void publishMaxRate(ODCNode server, long now, long estimateKB) throws ODCException {
        Float rate = computeMaxRate(now, estimateKB);
        server.setProperty(odc.serverMaxRate, rate);
        note("serverMaxRate", rate);
    }

    private void setLong(ODCNode server, ODCPropertyDescriptor pd, long value) throws ODCException {
        server.setProperty(pd, new Long(value));
        note(pd.getName(), new Long(value));
    }

    private synchronized void note(String property, Object value) {
        published.put(property, value);
    }

    private synchronized long getBaseKB() {
        return baseKB;
    }

    private synchronized Float computeMaxRate(long now, long estimateKB) {
        // getAndSet counts each unit of work in exactly one rate period.
        long work = lbWork.getAndSet(0);
        double secs = (now - rateSince) / 1000.0;
        rateSince = now;
        // The rate covers the time since the previous call; a zero-length period gives 0.
        lbRate = secs > 0 ? work / secs : 0;
        long m100 = cal.getM100();
        long m1 = cal.getM1();
        if (estimateKB <= m100) {
            maxRate = null; // memory is not high: no limit
        } else if (lbRate > 0 && m1 > baseKB) {
            // The fraction of the room between base and M1 that the estimate fills. E.g. base
            // 200000 KB, M1 1000000 KB and estimate 600000 KB give 0.5, so a measured 40
            // requests/s allows 80/s. Below 0.01 (an estimate under the base included) the
            // previous maxRate is kept, which stops a tiny or negative fraction from yielding a
            // huge or negative rate.
            double filled = (double) (estimateKB - baseKB) / (m1 - baseKB);
            if (filled >= 0.01)
                maxRate = new Float(lbRate / filled);
        }
        return maxRate;
    }

    /**
     * Counts a unit of work the gateway load-balanced to this server.
     */
    protected void countLoadBalancedWork(String protocolFamily) {
        // The atomic total feeds the rate without a lock; the per-family map serves showCounts
        // only.
        lbWork.incrementAndGet();
        synchronized (lbWorkByFamily) {
            AtomicLong n = lbWorkByFamily.get(protocolFamily);
            if (n == null) {
                n = new AtomicLong();
                lbWorkByFamily.put(protocolFamily, n);
            }
            n.incrementAndGet();
        }
    }

    // *** MemoryOverloadController ***

    public void noteServerStats(ServerStats stats) {
        // Samples go to the first servant stats only, so the list must not be empty.
        ServerServantStats sss = (ServerServantStats) stats.servantStats.get(0);
        synchronized (this) {
            sss.heapUsages = new int[numSamples];
            sss.nonGarbageEstimates = new int[numSamples];
            sss.sampleAges = new int[numSamples];
            for (int i = 0; i < numSamples; i++) {
                sss.heapUsages[i] = heapUsages[i];
                sss.nonGarbageEstimates[i] = ngEsts[i];
                // Ages are relative to the stats' end time, e.g. endTime 10000 and a sample at
                // 7500 give 2500 ms.
                sss.sampleAges[i] = (int) (sss.endTime - sampleTimes[i]);
            }
            // Each sample is sent once; the arrays keep their grown size.
            numSamples = 0;
        }
    }

    public synchronized void setServerStatsTrigger(ServerStatsTrigger trigger) {
        long[] counts = admissibility.get(trigger.protocolFamily);
        if (counts == null) {
            counts = new long[3];
            admissibility.put(trigger.protocolFamily, counts);
        }
        counts[0]++;
        counts[1] += trigger.admissibilityTests;
        counts[2] += trigger.admissibilityPasses;
    }

    public synchronized String showCounts() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nDump for " + name() + ". (cell: " + cellName + "; node: " + nodeName + "; server: " + serverName + ")\n");
        sb.append("Memory: maxHeapSizeKB: " + maxHeapSizeKB + "; M100: " + cal.getM100() + " KB; M1: " + cal.getM1()
                + " KB; estimate: " + cal.getEstimateAssumingUp() + " KB; base: " + baseKB + " KB; threshold: "
                + cal.getCurrentThreshold() + "\n");
        sb.append("Recent " + numSamples + " memory samples: ");
        for (int i = 0; i < numSamples; i++)
            sb.append("[time: " + sampleTimes[i] + "; sample: " + heapUsages[i] + "; estimate: " + ngEsts[i] + "] ");
        sb.append("\n");
        sb.append("Published at " + WsmmUtils.fmtTime(lastPublishTime) + ": " + published + "\n");
        // Lock order is this, then lbWorkByFamily. countLoadBalancedWork takes only the latter, so
        // the two locks form no cycle.
        synchronized (lbWorkByFamily) {
            if (!lbWorkByFamily.isEmpty())
                sb.append("Load-balanced work: " + lbWorkByFamily + "; last rate: " + lbRate + "/s\n");
        }
        sb.append("Admissibility [triggers, tests, passes]: ");
        for (Map.Entry<String, long[]> e : admissibility.entrySet())
            sb.append(e.getKey() + "=" + java.util.Arrays.toString(e.getValue()) + " ");
        sb.append("\n");
        return sb.toString();
    }

    protected String name() {
        return getClass().getSimpleName();
    }

    public String toString() {
        return name() + "[" + cellName + "/" + nodeName + "/" + serverName + "]";
    }
}
