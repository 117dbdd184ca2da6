/*
 * Exercises the package's throttling primitives under JUnit: SpeedLimit, SpeedOmeter, TokenBucket,
 * RateSmoother, Throttle, and QueueMgr with the Scheduler. Most tests pass explicit millisecond
 * times, so each expected value can be worked out by hand. The last two use the wall clock and a
 * latch to wait for scheduled work. Each test builds its own objects, except the Scheduler, which
 * is reached through its shared getInstance. The private Job records when and in what order it was
 * run.
 */
package com.ibm.ws.odr.throttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.wsspi.odr.SpeedLimit;
import com.ibm.wsspi.odr.SpeedOmeter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The throttle primitives, driven on explicit times where they take one. */
public class ThrottleTest {

    @Test
    public void speedLimitPermitsBurstsUpToItsFactorThenAtItsSpeed() {
        SpeedLimit limit = new SpeedLimitImpl(); // as OdrManager.createSpeedLimit makes it
        limit.setMaxSpeed(0.01); // one permit per 100 ms
        limit.setBurstFactor(1); // raised to the least burst, 3

        // The three permits at the same instant drain the whole burst, so the next call at 1000 is
        // refused.
        for (int i = 0; i < 3; i++) assertTrue("burst permit " + i, limit.permit(1000));
        assertFalse(limit.permit(1000));
        assertFalse(limit.permit(1050)); // half a permit saved up
        // 100 ms after 1000 at 0.01 per ms earns exactly one permit, and only one.
        assertTrue(limit.permit(1100));
        assertFalse(limit.permit(1100));
        assertFalse("a time before the last one adds nothing", limit.permit(900));
        for (int i = 0; i < 3; i++) assertTrue(limit.permit(60000)); // a long pause saves no more than the burst
        assertFalse(limit.permit(60000));
    }

    @Test
    public void speedOmeterAveragesTheTicksOfItsWindow() {
        // A 10000 ms window of 1000 ms intervals covers ten seconds.
        SpeedOmeter meter = new SpeedOmeterImpl("c/n/s", 10000, 1000); // as OdrManager.createSpeedOmeter
        SpeedOmeter.Results r = new SpeedOmeter.Results();
        final long t0 = 100000;

        meter.getResults(t0, r);
        // Before any tick both results are -1, marking no data rather than a zero rate.
        assertEquals("no ticks yet", -1.0, r.averageTicksPerSecond, 0.0);
        assertEquals(-1.0, r.standardDeviationRatio, 0.0);

        // seconds 0..11: 10 ticks in the even ones, 30 in the odd ones
        for (int s = 0; s < 12; s++) {
            for (int k = 0; k < (s % 2 == 0 ? 10 : 30); k++) meter.tick(t0 + s * 1000 + k);
        }
        // Seconds 2..11 hold five even and five odd seconds, so 5*10 + 5*30 = 200 ticks over 10 s
        // gives 20 per second.
        meter.getResults(t0 + 12000, r); // window: seconds 2..11, 200 ticks
        assertEquals(20.0, r.averageTicksPerSecond, 1e-9);
        // Every second is 10 from the mean, so the deviation is 10 and its ratio to 20 is 0.5.
        assertEquals("each second 10 off the mean of 20", 0.5, r.standardDeviationRatio, 1e-9);

        meter.getResults(t0 + 14000, r); // window: seconds 4..13; the silent 12 and 13 replace 2 and 3
        // Seconds 4..11 hold 4*10 + 4*30 = 160 ticks, spread over the ten seconds of the window,
        // which gives 16.
        assertEquals(16.0, r.averageTicksPerSecond, 1e-9);

        meter.getResults(t0 + 30000, r); // silent for longer than the window
        // Unlike the empty start, a meter that has ticked reports 0 rather than -1 once its whole
        // window is silent.
        assertEquals(0.0, r.averageTicksPerSecond, 0.0);
        assertEquals(0.0, r.standardDeviationRatio, 0.0);
    }

    @Test
    public void speedOmeterAtAWallClockTimeCountsOnlyTheIntervalsOfItsWindow() {
        final long now = 1699999999500L; // its count of 100 ms intervals is past the int range
        SpeedOmeter meter = new SpeedOmeterImpl("arrival", 1000, 100);
        SpeedOmeter.Results r = new SpeedOmeter.Results();
        meter.tick(now);
        // Fifty ms after the only tick, the meter still reports no data.
        meter.getResults(now + 50, r);
        assertEquals(-1.0, r.averageTicksPerSecond, 0.0);
        assertEquals(-1.0, r.standardDeviationRatio, 0.0);

        meter.tick(now + 300);
        meter.tick(now + 1300); // ten intervals later, within the window
        // At now+1400 the 1000 ms window starts after now+300, so only the tick at now+1300
        // counts, giving one tick over one second.
        meter.getResults(now + 1400, r);
        assertEquals("one tick in the window", 1.0, r.averageTicksPerSecond, 1e-9);
    }

    @Test
    public void tokenBucketSpendsAndRefillsTokensAtItsRate() {
        // The arguments are the rate in tokens per ms, the size and the start time.
        TokenBucket tb = new TokenBucket(0.01, 2, 1000); // a token per 100 ms, room for 2, full at the start

        assertTrue(tb.isInProfile(1000));
        assertTrue(tb.isInProfile(1000));
        assertFalse("empty", tb.isInProfile(1000));
        // Emptied at 1000, the bucket earns its next token after 1 / 0.01 = 100 ms, which is at
        // 1100.
        assertEquals(100, tb.getTimeToNextToken(1000));
        assertEquals(1100, tb.getTimeOfNextToken(1000));

        assertFalse(tb.isInProfilePeek(1050));
        // By 1050 half a token has accrued, so 50 ms remain.
        assertEquals(50, tb.getTimeToNextToken(1050));
        assertTrue(tb.isInProfilePeek(1100));
        assertTrue("peeking spends nothing", tb.isInProfile(1100));
        assertFalse(tb.isInProfile(1100));

        // The 8000 ms gap would earn 80 tokens, but the bucket holds only 2.
        assertTrue(tb.isInProfile(9000)); // refilled no further than its size
        assertTrue(tb.isInProfile(9000));
        assertFalse(tb.isInProfile(9000));
        // Emptied at 9000, 200 ms at 0.01 refills both tokens. The two calls differ only in their
        // first argument: 1 passes at that moment and 2 fails.
        assertTrue("idle for the 200 ms that fill the bucket", tb.isIdle(1, 9200));
        assertFalse(tb.isIdle(2, 9200));

        tb.setParams(0, 5, 9500); // refilled to 2 by then, then no more tokens, ever
        assertTrue(tb.isInProfile(1000000));
        assertTrue(tb.isInProfile(1000000));
        assertFalse(tb.isInProfile(1000000));
        // With a rate of zero no token ever comes, so the time is Long.MAX_VALUE and the wait is
        // clipped to Integer.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, tb.getTimeOfNextToken(1000000));
        assertEquals(Integer.MAX_VALUE, tb.getTimeToNextToken(1000000));
    }

    @Test
    public void rateSmootherCountsTheRecentWindowAndForgetsTheOld() {
        RateSmoother rs = new RateSmoother(1000, 10); // ten buckets of 100 ms
        RateSmoother.RateData rd = new RateSmoother.RateData();

        // With no increments yet, both the count and the window are zero.
        rs.getAverageRate(10000, 1000, rd);
        assertEquals(0, rd.count);
        assertEquals(0, rd.windowMS);

        for (int i = 0; i < 3; i++) rs.increment(10000);
        rs.increment(10150);
        rs.increment(10150);
        rs.getAverageRate(10150, 1000, rd);
        assertEquals(5, rd.count);
        // The window is counted inclusively: 10150 - 10000 + 1 = 151.
        assertEquals("from the first count to now", 151, rd.windowMS);

        rs.increment(12000); // the earlier counts fall out of the window
        rs.getAverageRate(12000, 1000, rd);
        assertEquals(1, rd.count);
        // The window is the full 1000 ms, counted inclusively as 12000 - 11000 + 1.
        assertEquals(1001, rd.windowMS);

        try {
            // Asking for more than the 1000 ms the smoother was built with is rejected.
            rs.getAverageRate(12000, 1001, rd);
            fail("a window over the maximum");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Once time has reached 12000, the bucket for 10000 is no longer kept.
            rs.increment(10000);
            fail("a time older than the buckets kept");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void rateSmootherKeepsItsCountsWhenReconfigured() {
        RateSmoother rs = new RateSmoother(1000, 10); // ten buckets of 100 ms
        RateSmoother.RateData rd = new RateSmoother.RateData();
        for (int i = 0; i < 10; i++) rs.increment(10000 + i * 100);
        rs.config(1000, 5, 5); // five buckets of 200 ms
        rs.getAverageRate(10999, 400, rd);
        // The increments at 10600, 10700, 10800 and 10900 fall in the 400 ms ending at 10999.
        assertEquals("the counts of 10600..10999", 4, rd.count);
        assertEquals(400, rd.windowMS);

        rs = new RateSmoother(1000, 10);
        // 17 increments from 20000 to 21600 in a ring of ten buckets wrap it once.
        for (int i = 0; i < 17; i++) rs.increment(20000 + i * 100); // the ring has wrapped
        rs.increment(21699);
        rs.config(1000, 20, 20); // twenty buckets of 50 ms
        rs.getAverageRate(21699, 1000, rd);
        // The ten increments from 20700 to 21600, plus the one at 21699, make 11.
        assertEquals("the counts of 20700..21699", 11, rd.count);
        assertEquals(1000, rd.windowMS);
    }

    @Test
    public void throttleTakesAWallClockTimeWithShortIntervals() {
        Throttle th = new Throttle("c/n/s", 100, 9); // its count of 100 ms intervals is past the int range
        th.setMaxRate(90);
        assertTrue(th.permit(1700000000000L));
    }

    @Test
    public void throttleSharesItsMaxRateAmongTheIntervals() {
        Throttle th = new Throttle("c/n/s", 1000, 4); // window of four 1 s intervals
        // The max rate of 8 is shared over four intervals, so each interval allows 2.
        th.setMaxRate(8); // 2 per interval
        // Before any permit the current rate is -1.
        assertEquals(-1, th.getCurRate(99000));

        assertTrue(th.permit(99000)); // starts the window
        for (int second = 100; second <= 101; second++) {
            assertTrue(th.permit(second * 1000));
            assertTrue(th.permit(second * 1000 + 500));
            assertFalse("third in second " + second, th.permit(second * 1000 + 900));
        }
        // Seconds 100 and 101 gave two permits each; the permit at 99000 is not among the 4.
        assertEquals("the 4 permits of the window", 4, th.getCurRate(104000));

        assertTrue("a new window after a longer silence", th.permit(110000));
        // A max rate of zero refuses every later request.
        th.setMaxRate(0);
        assertFalse(th.permit(110001));
        assertFalse(th.permit(111000));
    }

    @Test
    public void queueMgrHandsOutOneQueuePerNameAndTheSchedulerRunsJobsInTimeOrder() throws Exception {
        QueueMgr mgr = new QueueMgr(new ConfigMgr());
        Queue foo = mgr.getQueue("foo");
        assertSame(foo, mgr.getQueue("foo"));
        assertNotSame(foo, mgr.getQueue("bar"));

        CountDownLatch done = new CountDownLatch(2);
        List<Job> ran = new CopyOnWriteArrayList<Job>();
        Job passing = new Job(ran, done);
        // A return of 0 means the job ran at once, so its exec time was never set and stays -1.
        assertEquals(0, foo.exec(passing)); // passes at once: nothing scheduled
        assertEquals(-1, passing.getExecTime());

        long now = System.currentTimeMillis();
        Job later = new Job(ran, done);
        later.setExecTime(now + 150);
        Job sooner = new Job(ran, done);
        sooner.setExecTime(now + 50);
        // The later job is scheduled first, so the order it runs in shows sorting by exec time
        // rather than by submission.
        Scheduler.getInstance().schedule(later);
        Scheduler.getInstance().schedule(sooner);

        // The timeout keeps a scheduler that never runs the jobs from hanging the test.
        assertTrue("both jobs run", done.await(5, TimeUnit.SECONDS));
        assertEquals(2, ran.size());
        assertSame(sooner, ran.get(0));
        assertSame(later, ran.get(1));
        assertTrue("not before its time", sooner.ranAt >= sooner.getExecTime());
        assertTrue(later.ranAt >= later.getExecTime());
    }

    @Test
    public void queueRunsOneJobPerIntervalAndSchedulesTheNext() throws Exception {
        Queue foo = new QueueMgr(new ConfigMgr()).getQueue("foo"); // one execution per 10 s
        long now = System.currentTimeMillis();
        Job first = new Job(new CopyOnWriteArrayList<Job>(), new CountDownLatch(1));
        Job second = new Job(new CopyOnWriteArrayList<Job>(), new CountDownLatch(1));
        assertEquals(0, foo.exec(first));
        // The second job in the same 10 s interval is deferred (return 1), and its exec time is
        // set to the start of a later interval.
        assertEquals("deferred", 1, foo.exec(second));
        assertTrue(second.getExecTime() >= now + 10000);
    }

    /**
     * Records its run time and appends itself to the shared list, which lets the tests check order
     * and timing.
     */
    private static class Job implements Executable {
        private final List<Job> ran;
        private final CountDownLatch done;
        private long execTime = -1;
        /**
         * Written on the scheduler's thread and read on the test thread.
         */
        volatile long ranAt;

        Job(List<Job> ran, CountDownLatch done) {
            this.ran = ran;
            this.done = done;
        }

        public long getExecTime() {
            return execTime;
        }

        public void setExecTime(long execTime) {
            this.execTime = execTime;
        }

        /**
         * The latch is counted down last, so ranAt and the list entry are already set when await
         * returns.
         */
        public void execute() {
            ranAt = System.currentTimeMillis();
            ran.add(this);
            done.countDown();
        }
    }
}
