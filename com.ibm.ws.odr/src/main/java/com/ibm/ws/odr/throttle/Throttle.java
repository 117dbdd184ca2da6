package com.ibm.ws.odr.throttle;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;

/**
 * Rate limiter over a sliding window of numIntervals intervals. counts and maxCounts are rings of
 * numIntervals+1 slots indexed by absolute time. The extra slot holds the interval in progress,
 * while getCurRate reads the slots before it.
 */
public class Throttle {

    private static final TraceComponent tc = TrUtil.register(Throttle.class);


    private final String name;
    private final long intervalInMs;
    private int numIntervals;
    private long averagingWindowInMs;
    private int[] counts = null;
    private int[] maxCounts = null;

    /**
     * -1 until the first permit; getAveragingWindowFraction and getCurRate report that as no
     * traffic.
     */
    private long startTime = -1;
    /**
     * Unlimited by default, so until setMaxRate each slot's share is about Integer.MAX_VALUE /
     * numIntervals.
     */
    private int maxRate = Integer.MAX_VALUE;

    /**
     * For any first timestamp beyond averagingWindowInMs, prevTime 0 makes the first normalize see
     * a gap over the whole window and clear every slot.
     */
    private long prevTime = 0;
    private int prevIdx = -1;

    /**
     * Creates a throttle
     *
     * @param name         Name of the throttle
     * @param intervalInMs Length of an interval in ms
     * @param numIntervals How many intervals compose the entire averaging window
     */
    public Throttle(String name, long intervalInMs, int numIntervals) {
      if (tc.isDebugEnabled()) Tr.debug(tc, "Throttle - name="+name+", intervalInMs="+intervalInMs+", numIntervals="+numIntervals);
      this.name = name;
      this.intervalInMs = intervalInMs;
      // Sizes the rings and fills maxCounts from the default maxRate.
      setNumIntervals(numIntervals);
    }

    /**
     * Name of this throttle
     */
    public String getName() { return name; }
    

    /**
     * Start time of the first request to this throttle
     */
    public long getStartTime() {
      return startTime;
    }

    /**
     * The maximum number of requests per averaging window
     */
    public int getMaxRate() { 
      return maxRate; 
    }

    /**
     * The fraction of the averaging window that has elapsed since the first request
     * 
     * @return A 0.0 - 1.0 value indicating how long the throttle has been in place
     */
    public synchronized float getAveragingWindowFraction(long now) {
      // E.g. a 60000 ms window with 15000 ms since the first permit gives 0.25; clamped to 1.0
      // once a full window has passed.
      if (startTime < 0) return 0.0f;
      long elapsed = now - startTime;
      if (elapsed > averagingWindowInMs) return 1.0f;
      return (float)elapsed/averagingWindowInMs;
    }

    /**
     * Sets maximum number of requests per averaging window
     */
    public synchronized void setMaxRate(int maxRate0) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "setMaxRate - "+this);
        // An equal rate returns early, keeping maxCounts as it is.
        if (maxRate0 == maxRate) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "setMaxRate - no change");
            return;
        }
        maxRate = maxRate0;
        // Only the per-slot limits change; counts already used in each slot stay.
        initMaxCounts(maxRate);
    }
    
    /*
     * Initialize the maxCounts array to give us the correct rate for the averaging window
     * 
     * Each interval gets the same share of the rate; the remainder is spread
     * one extra per interval at evenly spaced positions.
     */
    private synchronized void initMaxCounts(int maxRate) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "initMaxCounts - "+this);

        // Example: maxRate 10, numIntervals 4 gives common 2 and remainder 2, so every 2nd slot
        // gets one more and maxCounts is 2,3,2,3,2 over the 5 slots. numIntervals must be at least
        // 1, since zero divides by zero here.
        int common = maxRate / numIntervals;
        int remainder = maxRate - common * numIntervals;
        int remainderDivisor = remainder>0 ? numIntervals/remainder : Integer.MAX_VALUE;

        for (int i=0; i<maxCounts.length; i++) {
            if (((i+1)%remainderDivisor == 0) && remainder>0) {
                maxCounts[i] = common+1;
                remainder--;
            } else {
                maxCounts[i] = common;
            }
        }
        
        if (tc.isEntryEnabled()) Tr.exit(tc, "initMaxCounts - "+this);

        // every left over count must have been distributed
        if (remainder != 0) 
          throw new IllegalStateException("non-zero left over count: leftOver="+remainder+", maxRate="+maxRate+", numIntervals="+numIntervals+", perInterval="+common+", betweenLeftOvers="+remainderDivisor); 
    }

    /**
     * The number of intervals in the averaging window
     */
    public int getNumIntervals() { return numIntervals; }

    /**
     * Sets the number of intervals in the averaging window
     */
    public synchronized void setNumIntervals(int numIntervals0) {
      numIntervals = numIntervals0;
      averagingWindowInMs = (intervalInMs * numIntervals);
      counts = new int[numIntervals+1];      // counts gets reset when averagingWindow is changed
      maxCounts = new int[numIntervals+1];   // maxCounts get reset when averagingWindow is changed
      for (int i=0; i<counts.length; i++) counts[i] = 0;
      // maxCounts must be rebuilt for the new slot count; maxRate itself is kept.
      initMaxCounts(maxRate);
    }

    /**
     * The length of time an interval measures in ms
     */
    public long getIntervalInMs() {
        return intervalInMs;
    }

    /**
     * The length of time the averaging window covers in ms
     */
    public long getAveragingWindowInMs() {
        return averagingWindowInMs;
    }

    /**
     * How long to average the rate over. 
     * Larger values allow larger bursts and take longer to warmup.
     * The value is rounded up to a whole number of intervals.
     */
    public void setAveragingWindowInMs(long averagingWindow) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "setAveragingWindowInMs "+averagingWindow);
        // Rounds up: 2500 ms with 1000 ms intervals gives 3 intervals, a 3000 ms window. Like
        // setNumIntervals, this clears all counts.
        setNumIntervals((int)((averagingWindow+intervalInMs-1) / intervalInMs));
    }    

    /**
     * Tries to use a permit
     *
     * @return TRUE if allowed to use a permit, FALSE otherwise
     */
    public boolean permit() { return permit(OdrUtil.getNow()); }

    /**
     * Tries to use a permit
     *
     * @param now The current time
     * 
     * @return TRUE if allowed to use a permit, FALSE otherwise
     */
    public synchronized boolean permit(long now) {
        // The first call fixes startTime; nothing later moves it.
        if (startTime < 0) startTime = now;
        // Runs before the check so slots of intervals that have passed are cleared first.
        int curIdx = normalize(now);
        boolean result = true;
        // A refused request is not counted, so refusals use up none of the slot.
        if (counts[curIdx] >= maxCounts[curIdx]) {
            result = false;
        } else {
            counts[curIdx]++;
        }
        if (tc.isDebugEnabled()) Tr.debug(tc, "permit: result="+result+", idx="+curIdx+", count="+counts[curIdx]+", maxCount="+maxCounts[curIdx]+", maxRate="+maxRate);
        return result;
    }

    /**
     * Gets the current rate as if it were averaged over the entire
     * 'averagingWindow', averaging windows that have not completed yet
     * by their current percentage.
     * 
     * Useful for diagnostics and reporting.
     *
     * @return The current rate if averaged over the full 'averagingWindow'
     *         period, -1 if no '.permit()' calls have been done yet
     *         Since the rate is being reported over the 'averagingWindow'
     *         this is also equivalent to the number of outstanding 'permits'
     *         that were issued over the 'averagingWindow'
     */
    public int getCurRate() { return getCurRate(OdrUtil.getNow()); }

    /**
     * Gets the current throughput rate
     *
     * @param now the simulated 'current time' in ms
     *
     * @return The current rate if averaged over the full 'averagingWindow'
     *         period, -1 if no '.permit()' calls have been done yet
     */
    public synchronized int getCurRate(long now) {
      float wf = getAveragingWindowFraction(now);
      // After a full window the whole history is read.
      if (wf >= 1.0f) return getCurRate(now, averagingWindowInMs);
      // Covers both no permit yet and a now equal to startTime.
      if (wf <= 0) return -1;

      // During warm-up only the time since the first permit is read, then divided by the elapsed
      // fraction.
      int rate = getCurRate(now, now - startTime);
      return (int)(rate / wf);
    }

    /**
     * Gets the current throughput rate
     *
     * @param now The current time in ms
     * @param window The amount of history to consider
     */
    public synchronized int getCurRate(long now, long window) {
        // normalize runs here too, so reading the rate also clears slots of passed intervals.
        return getCurRate(now, window, normalize(now));
    }

    /**
     * Gets the current throughput over a specific interval based on a normalized
     * time (based on start of data collection)
     *
     * @param now The current time in ms
     * @param window The amount of history to consider
     * @param curIdx The index for the current time interval
     */
    private synchronized int getCurRate(long now, long window, int curIdx) {
        if (startTime < 0) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "curRate=-1 (no traffic yet)");
          return -1;

        } else {
  
          int count = 0;
          // Starts before the current slot: the interval in progress is not counted.
          int idx = curIdx-1;
          long remaining = window;
          while (remaining > 0) {
            // Wraps to the last slot of the ring.
            if (idx < 0) idx = counts.length-1;
            if (remaining < intervalInMs) {
                // A partial interval is prorated with integer division: 7 counts and 400 of 1000
                // ms give 2.
                count += (counts[idx]*remaining)/intervalInMs;
                break;
            } else {
                count += counts[idx--];
                remaining -= intervalInMs;
            }
          }
          // Scales to the averaging window: 30 counts read over 15000 ms with a 60000 ms window
          // give 120.
          int rate = (int)(count * averagingWindowInMs / window);
          
          if (tc.isDebugEnabled()) Tr.debug(tc, "curRate="+rate +", count="+count+" now="+now+", window="+window+", curIdx="+curIdx);
          return rate;
        }
    }
    
    /**
     * Updates the counts array for the passed in time
     *
     * @param ts The timestamp of the request or query in ms
     *
     * @return The index for the passed in time
     */
    private synchronized int normalize(long ts) {    
        // elapsed runs from the previous call of any kind, permit or rate read.
        long elapsed = ts - prevTime;
        prevTime = ts;
        
        // The index depends only on ts, so equal times always map to the same slot.
        int curIdx = (int)((ts / intervalInMs) % counts.length); // current index with respect to first sample

        // A gap longer than the whole window leaves every slot stale.
        if (elapsed > averagingWindowInMs) { // reset this
            for (int i=0; i<counts.length; i++) counts[i] = 0; 
            if (tc.isDebugEnabled()) Tr.debug(tc, "normalize - init");
            prevIdx = curIdx;
            return curIdx;
        }

        if (tc.isDebugEnabled()) Tr.debug(tc, "normalize - curIdx="+curIdx+", prevIdx="+prevIdx);
      
        // Here elapsed is at most numIntervals intervals, so the index moves at most numIntervals
        // slots and never laps the ring. The skipped slots and the new one are cleared.
        if (curIdx != prevIdx) { // moved into a new interval
            if (curIdx == prevIdx + 1) {
                counts[curIdx] = 0;                    
            } else {
                if (curIdx > prevIdx) {
                    for (int i=prevIdx+1; i<=curIdx; i++) counts[i] = 0;
                } else {
                    // Wrapped: clear to the end, then from the start up to curIdx.
                    for (int i=prevIdx+1; i<counts.length; i++) counts[i] = 0;
                    for (int i=0; i<=curIdx; i++) counts[i] = 0;
                }
            }
            prevIdx = curIdx;
        }
        return curIdx;
    }

    @Override
    public String toString() {
        // Also advances the rings, through normalize.
        int curRate = getCurRate(OdrUtil.getNow(), averagingWindowInMs);
        return toString(curRate);
    }
    
    /**
     * The throttle formatted with a passed in current rate
     */    
    public synchronized String toString(int curRate) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{Throttle ").append(name);
        buffer.append(", curRate=").append(curRate);
        buffer.append(", maxRate=").append(maxRate);
        buffer.append("\n   (");
        for (int i=0; i<counts.length; i++) {
            if (i>0) buffer.append(",");
            buffer.append(counts[i]).append(":").append(maxCounts[i]);
        }
        buffer.append(")}");
        return buffer.toString();
    }
}
