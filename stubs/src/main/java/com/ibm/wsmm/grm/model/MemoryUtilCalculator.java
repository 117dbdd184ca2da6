/* Stand-in for WSMM's memory utilization model of a server (com.ibm.wsmm.grm.model.MemoryUtilCalculator). From heap
 * usage samples (KB) it keeps an estimate of the non-garbage: a sample above the estimate raises it, assuming the
 * rise is live data, by the weight of the up half-life over the time since the previous sample; a sample taken
 * after a major GC lowers it to the sample, or - where GC does not complete at once (gcNotInstant) and the sample
 * may still hold garbage - toward it by the weight of the down half-life; other samples below it leave it. A
 * half-life of 0 or less means the full step. The limits: M1 = highMemUtilLimit percent of the maximum heap, where
 * the threshold reaches 1; M100 = M1 less memoryMarginRatio of it, the bound of "not high", up to which the
 * threshold is 100. The current threshold (the admission percentage, 0..100) falls linearly from 100 at M100 to 1 at
 * M1, and is 0 beyond M1. */
package com.ibm.wsmm.grm.model;

import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.common.XdServer;

public class MemoryUtilCalculator {
    private final XdServer server;
    private final boolean gcNotInstant;
    private long maxHeapKB;
    private float highMemUtilLimit;
    private float memoryMarginRatio;
    private double estimateKB = -1;
    private long lastSampleTime;

    public MemoryUtilCalculator(XdServer server, boolean gcNotInstant, float highMemUtilLimit, float memoryMarginRatio,
            WsmmAdapter adapter) {
        this.server = server;
        this.gcNotInstant = gcNotInstant;
        this.highMemUtilLimit = highMemUtilLimit;
        this.memoryMarginRatio = memoryMarginRatio;
    }

    public synchronized void setMaxHeapSize(int kb) {
        maxHeapKB = kb;
    }

    public synchronized long getM1() {
        return Math.round(maxHeapKB * (double) highMemUtilLimit / 100);
    }

    public synchronized long getM100() {
        double ratio = Math.max(0, Math.min(1, memoryMarginRatio));
        return Math.round(getM1() * (1 - ratio));
    }

    public synchronized void setMemoryUsageSample(long kb, long timeMs, boolean majorGc, float highMemUtilLimit,
            float memoryMarginRatio, long upHalflifeMs, long downHalflifeMs) {
        this.highMemUtilLimit = highMemUtilLimit;
        this.memoryMarginRatio = memoryMarginRatio;
        long dt = Math.max(0, timeMs - lastSampleTime);
        if (estimateKB < 0) {
            estimateKB = kb;
        } else if (kb > estimateKB) {
            estimateKB += (kb - estimateKB) * weight(dt, upHalflifeMs);
        } else if (majorGc) {
            estimateKB = gcNotInstant ? estimateKB + (kb - estimateKB) * weight(dt, downHalflifeMs) : kb;
        }
        lastSampleTime = timeMs;
    }

    private static double weight(long dt, long halflife) {
        return (halflife <= 0) ? 1 : 1 - Math.pow(0.5, (double) dt / halflife);
    }

    // KB; 0 before the first sample
    public synchronized long getEstimateAssumingUp() {
        return estimateKB < 0 ? 0 : Math.round(estimateKB);
    }

    public synchronized int getCurrentThreshold() {
        long est = getEstimateAssumingUp();
        long m1 = getM1();
        long m100 = getM100();
        if (est <= m100) return 100;
        if (est >= m1) return 0;
        return 1 + (int) (99 * (m1 - est) / (m1 - m100));
    }

    public synchronized String toString() {
        return "MemoryUtilCalculator[" + server + " maxHeap=" + maxHeapKB + "KB M100=" + getM100() + "KB M1=" + getM1()
                + "KB estimate=" + getEstimateAssumingUp() + "KB threshold=" + getCurrentThreshold()
                + (gcNotInstant ? " gcNotInstant" : "") + "]";
    }
}
