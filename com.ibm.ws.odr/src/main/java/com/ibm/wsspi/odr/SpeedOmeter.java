package com.ibm.wsspi.odr;

/**
 * Measures the speed of ticks over a moving averaging window.
 */
public interface SpeedOmeter {

    void reset();

    long getStartTime();

    int getNumIntervals();

    void setAveragingWindow(long averagingWindow);

    long getIntervalInMs();

    long getAveragingWindowInMs();

    void tick();

    void tick(long now);

    /**
     * Fills the caller's Results rather than returning one, so one object can be reused across
     * calls.
     */
    void getResults(Results results);

    void getResults(long now, Results results);

    /**
     * The speed measured over the averaging window.
     */
    public static class Results {
        public double averageTicksPerSecond;
        public double standardDeviationRatio;

        public String toString() {
            return "averageTicksPerSecond=" + averageTicksPerSecond + ", standardDeviationRatio=" + standardDeviationRatio;
        }
    }
}
