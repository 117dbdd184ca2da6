package com.ibm.ws.odr.throttle;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.odr.SpeedOmeter;

/**
 * Ticks can be activities, such as hits or token uses, etc.
 * <p>
 * Measures the rate of these ticks over a specified interval as well as the average
 */
public class SpeedOmeterImpl implements SpeedOmeter {

    /**
     * Keeps one tick count per interval in a ring one slot longer than the window, so the slot
     * being filled never overlaps a completed one.
     */
    private static TraceComponent tc = TrUtil.register(SpeedOmeterImpl.class);

    private final String name;
    private final long intervalInMs;
    private int numIntervals;
    private long averagingWindowInMs;
    
    private int[] completedCounts = null;  // completed counts per interval
    private int curCount = 0;      // count for the current interval

    private long startTime = -1;
    private long prevTime = 0;
    private int prevIdx = -1;

    /**
     * Creates a new speedometer
     *
     * @param name            Description of the speedometer (used for diagnostics)
     * @param averagingWindow Length of time to average the rate over
     * @param intervalInMs    Length of time to divide the averaging period into
     */
    public SpeedOmeterImpl(String name, long averagingWindow, long intervalInMs) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "name="+name+", averagingWindowInMs="+averagingWindow+", intervalInMs="+intervalInMs);
        this.name = name;
        this.intervalInMs = intervalInMs;
        setAveragingWindow(averagingWindow);
    }

    /**
     * Reinitializes the counters.
     * 
     * The averaging window duration is not changed
     */
    public synchronized void reset() {
        // startTime and prevTime are kept, so results after a reset still count from the first
        // tick ever seen.
        for (int i=0; i<completedCounts.length; i++) completedCounts[i] = 0; 
        curCount = 0;
        prevIdx = -1;
    }
    
    /**
     * Time when counting started
     */
    public long getStartTime() {
      return startTime;
    }

    /**
     * How finely the window is divided up
     */
    public int getNumIntervals() {
      return numIntervals;
    }


    /**
     * Sets the averaging interval
     */
    public synchronized void setAveragingWindow(long averagingWindow) {
      // The interval count is rounded up. A 10000 ms window with 3000 ms intervals gives 4
      // intervals, a 12000 ms window and 5 slots.
      numIntervals = (int)((averagingWindow+intervalInMs-1) / intervalInMs);
      averagingWindowInMs = (intervalInMs * numIntervals);
      completedCounts = new int[numIntervals+1]; // the current interval's slot is outside the window
      reset();
    }

    /**
     * Length of time a single interval measures in ms
     */
    public long getIntervalInMs() {
      return intervalInMs;
    }

    /**
     * Total length of time the averaging window is measured over in ms
     */
    public long getAveragingWindowInMs() {
      return averagingWindowInMs;
    }
    
    /**
     * Increment the number of ticks
     */
    public void tick() { tick(getNow()); }

    /**
     * Increment the number of ticks
     */
    public synchronized void tick(long now) {
        // startTime is set by the first tick only.
        if (this.startTime < 0) this.startTime = now;
        normalize(now);
        curCount++;
    }

    /**
     * Gets the results based on the current time
     */
    public void getResults(Results results) { getResults(getNow(), results); }

    /**
     * Gets the results at a specific time
     *
     * @param now The simulated current time in ms
     */
    public synchronized void getResults(long now, Results results) {

        if (startTime < 0 || now - startTime < intervalInMs) { // no interval completed yet
          setResultsToUnknown(results);

        } else {
          // Early on, the window is limited to the time elapsed since the first tick.
          long window = Math.min(now - startTime, averagingWindowInMs);
          getResults(now, window, results);
        }
    }

    /**
     * Gets the results with specific averaging window
     *
     * @param now The current time in ms
     * @param window The amount of history to consider
     */
    private synchronized void getResults(long now, long window, Results results) {
        getResults(now, window, normalize(now), results);
    }

    /**
     * Gets the results for a normalized ts index
     *
     * @param curIdx The index for the current time interval
     */
    private synchronized void getResults(long now, long window, int curIdx, Results results) {
        
        if (startTime < 0) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "curRate=-1 (no traffic yet)");
          setResultsToUnknown(results);

        } else {

            // calculate the 'speed'
            int total = 0;
            long covered = 0;
            long remaining = window;
            int idx = curIdx-1;
            // Only whole completed intervals are summed, starting before the current one. A 2500
            // ms window with 1000 ms intervals covers two intervals, 2000 ms.
            while (remaining >= intervalInMs) {
                if (idx < 0) idx = completedCounts.length-1;
                total += completedCounts[idx--];
                remaining -= intervalInMs;
                covered += intervalInMs;
            }
            
            results.averageTicksPerSecond = (db(total) / (db(covered) / 1000.0));
            
            // calculate the standard deviation
            double avg = db(total) / db(covered / intervalInMs);
            if (avg == 0.0) {
                // no variation in results
                results.standardDeviationRatio = 0.0;
            } else {
                idx = curIdx - 1;
                double sumDiffsSquared = 0.0;
                int growthRatesUsed = 0;
                remaining = window;
                while (remaining >= intervalInMs) {
                    if (idx < 0) idx = completedCounts.length-1;
                    double diff = Math.abs(avg - completedCounts[idx--]);
                    sumDiffsSquared += diff * diff;
                    growthRatesUsed++;
                    remaining -= intervalInMs;
                }
                double std = Math.sqrt(sumDiffsSquared/db(growthRatesUsed));
                results.standardDeviationRatio = std/avg;
            }
            if (tc.isDebugEnabled()) Tr.debug(tc, "getResults: avg="+results.averageTicksPerSecond+", sdr="+results.standardDeviationRatio+", total="+total+", window="+window+", intervalInMs="+intervalInMs);
        }
    }

    /**
     * Updates the completedCounts array for the passed in time
     *
     * @param ts The timestamp of the tick or query in ms
     *
     * @return The index (into completedCounts array) for the passed in time
     */
    private synchronized int normalize(long ts) {    
        // elapsed is measured from the previous tick or query, not from the start of an interval.
        long elapsed = ts - prevTime;
        prevTime = ts;

        // The slot comes from absolute time, so each slot is reused every completedCounts.length
        // intervals. With 1000 ms intervals and 5 slots, ts 12345 maps to 12 % 5 = 2.
        int curIdx = (int)((ts / intervalInMs) % completedCounts.length); // current index with respect to first sample

        // A gap longer than the window makes all history stale. The current interval's count is
        // discarded as well.
        if (elapsed > averagingWindowInMs) { // reset this
            reset();
            prevIdx = curIdx;
            if (tc.isDebugEnabled()) Tr.debug(tc, "normalize - init");

        } else {
            if (tc.isDebugEnabled()) Tr.debug(tc, "normalize - curIdx="+curIdx+", prevIdx="+prevIdx);

            if (curIdx != prevIdx) { // moved into a new interval
                if (prevIdx >= 0) {
                    completedCounts[prevIdx] = curCount; // set previous count
                }
                
                // Slots for intervals that had no tick or query are zeroed, wrapping past the
                // array end when needed.
                if (curIdx != prevIdx+1) {  // clear the skipped intervals
                    if (curIdx > prevIdx) {
                        for (int i=prevIdx+1; i<curIdx; i++) completedCounts[i] = 0;
                    } else {
                        for (int i=prevIdx+1; i<completedCounts.length; i++) completedCounts[i] = 0;
                        for (int i=0; i<curIdx; i++) completedCounts[i] = 0;
                    }
                }

                prevIdx = curIdx;
                curCount = 0;
            }
        }

        return curIdx;
    }

    /**
     * Initializes the Results to -1
     */
    private void setResultsToUnknown(Results results) {
      results.averageTicksPerSecond = -1;
      results.standardDeviationRatio = -1.0f;
    }

    private double db(int i) { return (double)i; }
    private double db(long l) { return (double)l; }

    /*
     * Gets the current time in ms.
     * This synchronized static method guarantees that 'now' never goes below the previous value
     */
    private static long lastNow = 0;
    /**
     * Shared by all instances. A clock that steps back repeats the last value, so times passed to
     * tick and getResults never decrease.
     */
    public static synchronized long getNow() {
        long now = System.currentTimeMillis();
        if (now < lastNow) now = lastNow;
        else lastNow = now;
        return now;
    }
    
    @Override
    public String toString() {
        // This advances the counters to the current time as a side effect, the same as any query.
        Results results = new Results();
        getResults(results);
        StringBuffer buffer = new StringBuffer();
        buffer.append(results);
        buffer.append(", name=").append(name);
        buffer.append(", averagingWindowInMs=").append(averagingWindowInMs); 
        buffer.append(", intervalInMs=").append(intervalInMs); 
        buffer.append(", curCount=").append(curCount);
        buffer.append("\n   (");
        for (int i=0; i<completedCounts.length; i++) {
            if (i>0) buffer.append(",");
            buffer.append(completedCounts[i]);
        }
        buffer.append(")");
        return buffer.toString();
    }
}
