package com.ibm.ws.odr.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrConfig;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.XdServiceContext;
import com.ibm.wsspi.storage.StorageServiceFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each admission control on a server node of the ODC whose heap, memory use or importance level moves it from
 * admitting to rejecting. The controllers read the time themselves; their settings come from the sample configuration
 * (example/config: MOP.AveragingWindowInMs 60000, MOP.IntervalLenInMs 5000, MOP.CrowbarHi 0.8, AC3.LowFraction 0.6,
 * the defaults for the rest: 1 request/s initially, AC3 intervals 3000 ms x 60, crowbar low 0.2, token bucket 300 ms).
 */
public class AdmissionControlTest {
    private static final String[] SETTINGS = { "was.repository.root", "was.cell.name", "was.node.name", "was.server.name" };
    private static final Map<String, String> savedSettings = new HashMap<String, String>();
    private static final XDODCHelper odc = XDODCHelper.getXdInstance();
    private static ODCNode node;

    @BeforeClass
    public static void bootOdrAndCell() throws Exception {
        // Each value is saved before it is overwritten, so restore can put it back, or clear it
        // when it was unset.
        for (String name : SETTINGS) savedSettings.put(name, System.getProperty(name));
        // basedir is used when the build sets it; otherwise the path is taken from the working
        // directory.
        File config = new File(System.getProperty("basedir", System.getProperty("user.dir")), "../example/config");
        assertTrue("sample configuration not found: " + config, config.isDirectory());
        System.setProperty("was.repository.root", config.getPath());
        System.setProperty("was.cell.name", "odrCell");
        System.setProperty("was.node.name", "odrNode");
        System.setProperty("was.server.name", "odr1");
        // OdrConfig reads the properties above, so they must be set before this call.
        OdrConfig.getInstance();

        // All tests share this node, so each test adds a server under its own name.
        node = TargetTree.getTree().getRoot().addChild(odc.cell, "acCell").addChild(odc.node, "acNode");
    }

    @AfterClass
    public static void restore() {
        for (String name : SETTINGS) {
            if (savedSettings.get(name) == null) System.clearProperty(name);
            else System.setProperty(name, savedSettings.get(name));
        }
    }

    @Test
    public void ac1AdmitsByTheServersImportanceLevel() throws Exception {
        ODCNode server = server("s1");
        XdServiceContext important = new Ctx(5, 0.7);

        // as route.Server feeds it: AC1 at the percentage of serverMaxImportanceLevel (Q 150, R 125)
        server.setProperty(odc.serverMaxImportanceLevel, 100);
        AdmissionControl ac = new AC1(server.getIntProperty(odc.serverMaxImportanceLevel), 150, 125);
        assertFalse("admits everything", ac.isEnabled());
        assertTrue(ac.shouldAdmit(new Ctx(100, 0.99)));

        // At 50 percent a request is admitted while its random value is below (R - importance) /
        // Q; at 25 percent that fraction is squared.
        server.setProperty(odc.serverMaxImportanceLevel, 50);
        ac = new AC1(server.getIntProperty(odc.serverMaxImportanceLevel), 150, 125);
        assertTrue(ac.isEnabled());
        assertTrue("(125-5)/150 = 0.8 of importance 5 admitted", ac.shouldAdmit(important));
        assertFalse(ac.shouldAdmit(new Ctx(5, 0.9)));
        assertFalse("(125-100)/150 of importance 100", ac.shouldAdmit(new Ctx(100, 0.7)));

        server.setProperty(odc.serverMaxImportanceLevel, 25);
        ac = new AC1(server.getIntProperty(odc.serverMaxImportanceLevel), 150, 125);
        assertFalse("0.8 squared = 0.64 of importance 5", ac.shouldAdmit(important));
        assertTrue(ac.shouldAdmit(new Ctx(5, 0.6)));

        assertFalse(AdmissionControl.ADMIT_NONE.shouldAdmit(new Ctx(0, 0.01)));
        try {
            // The percentage must be at most 100.
            new AC1(101, 150, 125);
            fail("a percentage over 100");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void ac2StopsAdmittingWhenTheMemoryUsedExceedsAHundredPercent() throws Exception {
        ODCNode server = server("s2");
        AC2 ac = new AC2(OdrUtil.getPath(server));

        assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));
        reportMemoryUsed(ac, server); // not published yet: 0
        assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));
        // Waits at least one millisecond, so this report is timed later than the one before it.
        Thread.sleep(2);
        server.setProperty(odc.serverPercentageMemUsed, 100);
        reportMemoryUsed(ac, server); // at 100: no change
        assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));

        // over 100: the max rate drops to the estimate from the current rate, none in a finished interval yet
        server.setProperty(odc.serverPercentageMemUsed, 150);
        reportMemoryUsed(ac, server);
        assertFalse(ac.shouldAdmit(new Ctx(1, 0.5)));
    }

    @Test
    public void ac3CutsTheRateToNothingAboveTheCrowbar() throws Exception {
        ODCNode server = heapServer("s3", 1000L, 500L, 100L, 200L); // crowbar from 0.6 to 0.9 of the max heap
        AC3 ac = new AC3(server, null);

        // a rate is known once an interval (3 s) with requests has passed
        awaitIntervalStart(3000, 100);
        for (int i = 0; i < 10; i++) assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));
        Thread.sleep(3010);

        // 200 of a 1000 max heap is 0.2, below the low fraction of 0.6.
        ac.updateRateLimit(); // 0.2 of the heap: below the low fraction, no change
        assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));

        server.setProperty(odc.serverHeapCur, 1000L); // full: above the crowbar's top
        ac.updateRateLimit();
        assertFalse(ac.shouldAdmit(new Ctx(1, 0.5)));
    }

    @Test
    public void ac3bLimitsItsTokenBucketToTheRateTheHeapAllows() throws Exception {
        ODCNode server = heapServer("s3b", 1000L, 500L, 100L, 200L);
        AC3b ac = new AC3b(server, null);
        for (int i = 0; i < 10; i++) assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));

        ac.updateRateLimit(); // 0.2 of the heap: below the low fraction, no limit set yet
        for (int i = 0; i < 10; i++) assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));

        // 0.75 of the heap: half the rate that reaches the high heap, 20 requests per 180 s window of 650 used ->
        // 0.5 * 20 * 400 / 650 / 180000 per ms, a bucket of one token refilled in about 30 s
        server.setProperty(odc.serverHeapCur, 750L);
        ac.updateRateLimit();
        // The bucket holds one token: 0.5 * 20 * 400 / 650 / 180000 is about 3.4e-5 per ms, about
        // 29 s per token, so the second request is refused.
        assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));
        assertFalse(ac.shouldAdmit(new Ctx(1, 0.5)));
    }

    @Test
    public void ac4IsEnabledByTheHeapAndRampsDownAboveTheHighHeap() throws Exception {
        ODCNode server = server("s4");
        // 50 requests stay under the 60 allowed in the window.
        AC4 ac = new AC4(server, null); // initial max rate 1/s: 60 per 60 s window
        assertFalse("no heap published", ac.isEnabled());
        for (int i = 0; i < 50; i++) assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));

        server.setProperty(odc.serverHeapMax, 2000L);
        server.setProperty(odc.serverHeapHigh, 800L);
        server.setProperty(odc.serverHeapCur, 400L);
        ac.loadFromODC(); // as OdrManagerImpl does on a heap property change
        assertTrue(ac.isEnabled());
        assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));
        Thread.sleep(2);

        // The max rate is stored under AC.server. followed by the server's path.
        String stored = "AC.server." + OdrUtil.getPath(server);
        server.setProperty(odc.serverHeapCur, 1200L); // 1.5 of the high heap: down by half
        ac.updateRateLimit();
        // Half of the initial 60 per window.
        assertEquals(30, StorageServiceFactory.getStorageService().getValue(stored, 0));

        server.setProperty(odc.serverHeapCur, 1600L); // twice the high heap: down to nothing
        ac.updateRateLimit();
        assertEquals(0, StorageServiceFactory.getStorageService().getValue(stored, 0));
        assertFalse(ac.shouldAdmit(new Ctx(1, 0.5)));
    }

    @Test
    public void ac4bRampsDownAboveTheHighHeapOncePerWindow() throws Exception {
        ODCNode server = heapServer("s4b", 1000L, 800L, 0L, 400L);
        AC4b ac = new AC4b(server, null);
        assertTrue(ac.isEnabled());
        assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));
        Thread.sleep(2);

        server.setProperty(odc.serverHeapCur, 1600L); // twice the high heap
        ac.updateRateLimit(); // within a window of the first request: no ramp down yet
        assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));

        // Passing a time one window ahead avoids a 60 s wait.
        ac.updateRateLimit(true, OdrUtil.getNow() + 60000); // a window later: down to nothing
        assertFalse(ac.shouldAdmit(new Ctx(1, 0.5)));
    }

    @Test
    public void ac4And4bKeepTheirRateWithoutAHighHeap() throws Exception {
        ODCNode server = heapServer("s4h", 2000L, 0L, 0L, 400L); // no high heap published
        AC4 ac4 = new AC4(server, null);
        AC4b ac4b = new AC4b(server, null);
        assertFalse(ac4.isEnabled() || ac4b.isEnabled());
        // The high heap is set, cleared, then set again; the initial rate must hold at each step.
        for (long high : new long[] { 800L, 0L, 800L }) {
            server.setProperty(odc.serverHeapHigh, high);
            ac4.loadFromODC(); // as OdrManagerImpl does on a heap property change
            ac4b.loadFromODC();
            Thread.sleep(2);
            ac4.updateRateLimit(); // as route.Server does
            ac4b.updateRateLimit(true, OdrUtil.getNow() + 60000);
            assertTrue("the initial rate at high heap " + high, ac4.shouldAdmit(new Ctx(1, 0.5)));
            assertTrue(ac4b.shouldAdmit(new Ctx(1, 0.5)));
        }
    }

    @Test
    public void ac4bStoresTheClusterRateInTheMaxZone() throws Exception {
        ODCNode server = heapServer("s4bc", 1000L, 800L, 0L, 780L); // 0.975 of the high heap
        ODCNode cluster = node.getParent().addChild(odc.cluster, "c4b");
        server.link(cluster);
        AC4b ac = new AC4b(server, null);
        // 5000 is MOP.IntervalLenInMs; both requests must fall into one interval.
        awaitIntervalStart(5000, 100);
        for (int i = 0; i < 2; i++) assertTrue(ac.shouldAdmit(new Ctx(1, 0.5)));

        ac.updateRateLimit(true, OdrUtil.getNow() + 5000); // an interval later: the rate is known, a new best
        Object serverRate = StorageServiceFactory.getStorageService().getValue("AC.server." + OdrUtil.getPath(server), 0);
        assertTrue(serverRate instanceof Integer);
        // The cluster key holds the same Integer as the server key.
        assertEquals(serverRate, StorageServiceFactory.getStorageService().getValue("AC.cluster." + OdrUtil.getPath(cluster), 0));
    }

    // *** helpers ***

    private static ODCNode server(String name) throws Exception {
        return node.addChild(odc.server, name);
    }

    private static ODCNode heapServer(String name, long max, long high, long base, long cur) throws Exception {
        ODCNode server = server(name);
        server.setProperty(odc.serverHeapMax, max);
        server.setProperty(odc.serverHeapHigh, high);
        server.setProperty(odc.serverHeapBase, base);
        server.setProperty(odc.serverHeapCur, cur);
        return server;
    }

    // what route.Server does for AC2
    private static void reportMemoryUsed(AC2 ac, ODCNode server) {
        ac.setPercentageOfHeapUsed(server.getIntProperty(odc.serverPercentageMemUsed));
    }

    // the throttles' intervals are aligned to the clock: start well before the end of one
    private static void awaitIntervalStart(long intervalMs, long margin) throws InterruptedException {
        // For example, with an interval of 3000 and a margin of 100, at 2950 ms into an interval
        // this sleeps 51 ms, landing 1 ms into the next one.
        long into = System.currentTimeMillis() % intervalMs;
        if (into > intervalMs - margin) Thread.sleep(intervalMs - into + 1);
    }

    /**
     * A fixed importance and random value make each admission decision reproducible.
     */
    private static class Ctx implements XdServiceContext {
        private final int importance;
        private final double random;

        Ctx(int importance, double random) {
            this.importance = importance;
            this.random = random;
        }

        public int getImportance() {
            return importance;
        }

        public double getAdmissionControlRandomValue() {
            return random;
        }
    }
}
