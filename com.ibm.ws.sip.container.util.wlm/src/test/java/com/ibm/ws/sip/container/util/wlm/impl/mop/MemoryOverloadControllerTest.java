/*
 * Starts the memory overload controllers MOC1 to MOC6 against servers in the ODC target tree and
 * checks what each publishes before, during and after the test itself makes the heap high.
 * configure writes cell properties so that the not-high level sits half a step above the heap in
 * use and the high limit a step and a half above it. The main test holds about one step of live
 * arrays and feeds load-balanced work to MOC5 and MOC6 while it polls the ODC properties. It then
 * drops the arrays and waits for the values to fall back. Other tests cover MOC1's sample dump,
 * the controllers whose make returns null, and a server with no ODC node.
 */
package com.ibm.ws.sip.container.util.wlm.impl.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsmm.proxy.ProxyAdapter;
import com.ibm.wsmm.rqm.ServerServantStats;
import com.ibm.wsmm.rqm.ServerStats;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

/**
 * Memory overload protection - MOC1 and MOC2..MOC6 publish in the ODC, as the heap changes,
 * what the ODR's admission control of their number reads.
 */
public class MemoryOverloadControllerTest {

    private static final XDODCHelper odc = XDODCHelper.getXDInstance();
    private static final long MB = 1024 * 1024;
    /**
     * Plays the same part as the stamp in Wlm: each config write gets a modification time at least
     * a second newer.
     */
    private static long stamp = 0;

    private final ProxyAdapter adapter = new ProxyAdapter("c21");
    private long step;      // bytes allocated to make memory high
    private long m100;      // bytes of heap below which memory is not high
    private long m1;        // the high limit

    /**
     * Memory is made high at the test's own allocation: not high up to the current usage plus
     * half a step, the high limit at two steps above it.
     */
    @Before
    public void configure() throws Exception {
        long max = Runtime.getRuntime().maxMemory();
        // For example, with a 4096 MB maximum heap and 200 MB in use: step = min(128, 512) = 128
        // MB, m100 = 264 MB and m1 = 392 MB. The cap at max / 8 keeps small heaps from running
        // out, since a 512 MB heap gets a 64 MB step.
        step = Math.min(128 * MB, max / 8);
        long used = usedAfterGc();
        m100 = used + step / 2;
        m1 = used + 3 * step / 2;
        // Continuing the example, limit = 100 × 392 / 4096 ≈ 9.57, a percentage of the maximum
        // heap, and margin = (392 − 264) / 392 ≈ 0.327, the share of m1 that lies below it. The
        // 100.0 makes the product double arithmetic, so nothing is truncated.
        float limit = (float) (100.0 * m1 / max);
        float margin = (float) (m1 - m100) / m1;
        // Zero halflives and 400 ms broadcast periods are the values the 10 s waits below are run
        // with.
        config("c21", "autoMemoryOverloadProtection", "true",
                "highMemUtilLimit", Float.toString(limit), "memoryMarginRatio", Float.toString(margin),
                "memUtilUpHalflife", "0", "memUtilDownHalflife", "0", "gcReleasesQuickly", "true",
                "maxNonFullGcMemoryReleaseKBOverride", "0",
                "memoryOverloadProtectionControlBroadcastPeriodMS", "400",
                "memoryOverloadProtectionControlBroadcastShortPeriodMS", "400");
    }

    private static long usedAfterGc() throws InterruptedException {
        // The collection and the pause come before the measurement, so the baseline is mostly live
        // data; used memory is total minus free.
        System.gc();
        Thread.sleep(100);
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    static void config(String cell, String... nameValues) throws Exception {
        String root = System.getProperty("was.repository.root");
        // The repository root already set by Wlm is reused; when none is set, a temporary root is
        // made and stored, so later calls write to the same place.
        if (root == null) {
            root = java.nio.file.Files.createTempDirectory("wlmmoc").toString();
            System.setProperty("was.repository.root", root);
        }
        File f = new File(root, "cells/" + cell + "/cell.xml");
        f.getParentFile().mkdirs();
        try (Writer w = new FileWriter(f)) {
            w.write("<topology.cell:Cell xmlns:topology.cell=\"http://www.ibm.com/websphere/appserver/schemas/5.0/topology.cell.xmi\">\n");
            for (int i = 0; i < nameValues.length; i += 2)
                w.write("  <properties name=\"" + nameValues[i] + "\" value=\"" + nameValues[i + 1] + "\"/>\n");
            w.write("</topology.cell:Cell>\n");
        }
        stamp = Math.max(stamp + 1000, System.currentTimeMillis());
        f.setLastModified(stamp);
    }

    private static ODCNode server(String name) throws Exception {
        // The cell and node are fetched or made, but the server and its cluster are always added,
        // so each server name is used once in this class.
        ODCNode root = odc.mgr.getTree("target").getRoot();
        ODCNode cell = root.getChild(odc.cell, "c21");
        if (cell == null)
            cell = root.addChild(odc.cell, "c21");
        ODCNode node = cell.getChild(odc.node, "n21");
        if (node == null)
            node = cell.addChild(odc.node, "n21");
        ODCNode server = node.addChild(odc.server, name);
        server.link(cell.addChild(odc.cluster, name + "Cluster"));
        return server;
    }

    private static Object value(ODCNode server, ODCPropertyDescriptor pd) {
        // The raw published value, null when nothing has been published.
        return server.getProperty(pd);
    }

    private static long heapCur(ODCNode s) {
        Long cur = (Long) value(s, odc.serverHeapCur);
        // -1 stands for "not published", so a check such as > 0 or == 100 fails until a value
        // appears; level and percentage below do the same.
        return cur == null ? -1 : cur.longValue();
    }

    private static int level(ODCNode s) {
        Integer l = (Integer) value(s, odc.serverMaxImportanceLevel);
        return l == null ? -1 : l.intValue();
    }

    private static int percentage(ODCNode s) {
        Integer p = (Integer) value(s, odc.serverPercentageMemUsed);
        return p == null ? -1 : p.intValue();
    }

    @Test
    public void controllersPublishAsTheHeapChanges() throws Exception {
        final ODCNode s1 = server("sMOC1"), s2 = server("sMOC2"), s3 = server("sMOC3"), s4 = server("sMOC4"),
                s5 = server("sMOC5"), s6 = server("sMOC6");
        assertNotNull(MOC1.make("c21", "n21", "sMOC1", adapter));
        assertNotNull(MOC2.make("c21", "n21", "sMOC2", adapter));
        assertNotNull(MOC3.make("c21", "n21", "sMOC3", adapter));
        assertNotNull(MOC4.make("c21", "n21", "sMOC4", adapter));
        final MOC5 moc5 = MOC5.make("c21", "n21", "sMOC5", adapter);
        final MOC6 moc6 = MOC6.make("c21", "n21", "sMOC6", adapter);

        // memory not high: everything admitted, no rate limit
        assertTrue(waitFor(() -> level(s1) == 100 && percentage(s2) > 0 && heapCur(s3) > 0 && heapCur(s4) > 0
                && heapCur(s6) > 0 && percentage(s6) > 0));
        int pct0 = percentage(s2);
        long cur0 = heapCur(s4);
        assertTrue(pct0 < 100);
        assertEquals(Long.valueOf(Runtime.getRuntime().maxMemory()), value(s3, odc.serverHeapMax));
        // The published low level is high × (1 − margin) = m1 − (m1 − m100) = m100; the float
        // values written by configure make the 2 MB tolerance necessary.
        assertEquals(m1, ((Long) value(s4, odc.serverHeapHigh)).doubleValue(), 2 * MB);
        assertEquals(m100, ((Long) value(s4, odc.serverHeapLow)).doubleValue(), 2 * MB);
        assertTrue(((Long) value(s3, odc.serverHeapBase)).longValue() <= heapCur(s3));
        assertNull("AC4 needs no base", value(s4, odc.serverHeapBase));
        assertNull(value(s5, odc.serverMaxRate));

        // memory high: a step of live data; load-balanced work arrives at about 100/s
        ArrayList<byte[]> live = new ArrayList<byte[]>();
        // One step in 64 KB arrays, for example 2048 arrays for a 128 MB step; writing b[0]
        // touches each array.
        for (long n = 0; n < step; n += 64 * 1024) {
            byte[] b = new byte[64 * 1024]; // small enough not to be a humongous object
            b[0] = 1;
            live.add(b);
        }
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && !(level(s1) > 0 && level(s1) < 100 && value(s5, odc.serverMaxRate) != null && value(s6, odc.serverMaxRate) != null
                        && heapCur(s4) > cur0 + step / 2)) {
            // Five units each 50 ms come to about 100 per second for MOC5 (SIP) and for MOC6
            // (HTTP), the rate that the 30 to 1000 bound below surrounds.
            for (int i = 0; i < 5; i++) {
                moc5.receivedLoadBalancedWork("SIP");
                moc6.receivedLoadBalancedWork("HTTP");
            }
            Thread.sleep(50);
        }
        int level = level(s1);
        assertTrue("importance level " + level, level > 0 && level < 100);
        assertTrue(percentage(s2) >= pct0 + 25);
        assertTrue(heapCur(s3) > cur0 + step / 2);
        assertTrue(heapCur(s4) > cur0 + step / 2);
        float rate = ((Float) value(s5, odc.serverMaxRate)).floatValue();
        assertTrue("max rate " + rate, rate > 30 && rate < 1000);
        assertTrue(percentage(s6) >= pct0 + 25 && heapCur(s6) > cur0 + step / 2);
        // Using live here keeps the arrays reachable up to this point, so they cannot be treated
        // as dead before the checks above.
        assertTrue(live.size() > 0);

        // the samples go to the gateway with the server stats
        ServerStats ss = new ServerStats();
        ServerServantStats sss = new ServerServantStats();
        sss.endTime = System.currentTimeMillis();
        ss.servantStats = new ArrayList();
        // One servant entry whose endTime is now; noteServerStats fills its heapUsages and
        // sampleAges arrays, which have equal length and run from the oldest sample to the newest.
        ss.servantStats.add(sss);
        moc6.noteServerStats(ss);
        assertTrue(sss.heapUsages.length > 0);
        assertEquals(sss.heapUsages.length, sss.sampleAges.length);
        assertTrue(sss.sampleAges[0] >= sss.sampleAges[sss.heapUsages.length - 1]);

        // the live data goes: memory is not high again
        live = null;
        System.gc();
        assertTrue(waitFor(() -> level(s1) == 100 && value(s5, odc.serverMaxRate) == null && heapCur(s4) < cur0 + step / 4));
        assertTrue(percentage(s2) < pct0 + 10);
    }

    @Test
    public void moc1ShowsAFullSampleBuffer() throws Exception {
        server("sMOC1full");
        final MOC1 moc1 = MOC1.make("c21", "n21", "sMOC1full", adapter);
        // A lambda cannot assign a local variable, so the last dump is kept in a one-element array
        // for the failure message.
        final String[] counts = new String[1];
        // five samples fill the first buffer
        assertTrue(waitFor(() -> (counts[0] = moc1.showCounts()).contains("Recent 5 memory samples")));
        // Splitting on "[time: " gives more than five pieces when at least five samples are
        // listed.
        assertTrue(counts[0], counts[0].split("\\[time: ").length > 5);
    }

    @Test
    public void controllersThatAreNotMade() throws Exception {
        // Overwrites the file written by configure, for this test only, since configure runs again
        // before each test.
        config("c21", "autoMemoryOverloadProtection", "false");
        assertNull(MOC1.make("c21", "n21", "sOff", adapter));
        assertNull(MOC2.make("c21", "n21", "sOff", adapter));
        assertNull(MOC3.make("c21", "n21", "sOff", adapter));
        assertNull(MOC6.make("c21", "n21", "sOff", adapter));
        // 4 and 5 need no auto memory overload protection
        MOC4 moc4 = MOC4.make("c21", "n21", "sNotInOdc", adapter);
        assertNotNull(moc4);
        assertNotNull(MOC5.make("c21", "n21", "sNotInOdc", adapter));
        // a server not in the ODC: nothing published, sampling goes on
        Thread.sleep(2500);
        // "Published at 0: {}" means that nothing was published, and [1-9]\d* requires a sample
        // count that is not zero.
        assertTrue(moc4.showCounts(), moc4.showCounts().contains("Published at 0: {}"));
        assertTrue(moc4.showCounts(), moc4.showCounts().matches("(?s).*Recent [1-9]\\d* memory samples.*"));
    }

    /**
     * Wlm is package-private in the parent package, so this class keeps its own copy with a fixed
     * 10 s timeout.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }
}
