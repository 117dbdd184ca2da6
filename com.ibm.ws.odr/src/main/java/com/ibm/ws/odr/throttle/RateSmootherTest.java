/*
 * Command-line driver that builds a RateSmoother from four integer arguments and makes twenty
 * calls at rising times, querying on even steps and incrementing on odd ones, printing the result
 * and the full state after each. Each call's exceptions are caught and printed so the run goes on.
 */
package com.ibm.ws.odr.throttle;

import java.util.Random;

public class RateSmootherTest
{
	public static void main( String args[] )
	{
		RateSmoother  r;
	    Random        rnd;
	    int           windowMS, maxWindowMS, buckets, getEvery;
	    long          t;

	    if (args.length != 4) {
	    	System.err.println("Usage: java RateSmoother maxWindowMS buckets d windowMS");
	    	return;
	    }
	    maxWindowMS = Integer.parseInt(args[0]);
	    buckets = Integer.parseInt(args[1]);
	    getEvery = Integer.parseInt(args[2]);
	    windowMS = Integer.parseInt(args[3]);
	    r = new RateSmoother(maxWindowMS, buckets);
	    rnd = new Random();

	    for (int i = 0; i<10; i++)
	        rnd.nextInt();
	    
		t = System.currentTimeMillis();

		for (int k=0; k<20; k++) {
			final boolean inc = (k % 2 != 0);
			doit(r, t, windowMS, inc);
			
			// Each step is the product of three random values in [0, getEvery), so it is often
			// zero; getEvery must be positive.
			t += rnd.nextInt(getEvery) * rnd.nextInt(getEvery)
					* rnd.nextInt(getEvery);

		}
	}
		
	private static void doit(RateSmoother r, long t, int windowMS, boolean inc)
	{
		try {
				
			RateSmoother.RateData ratedata = new RateSmoother.RateData();
			if (inc) {
				r.increment(t);
				System.out.println("At t=" + t + ", incr -> state:=" + r);
			} else {
				r.getAverageRate(t, windowMS, ratedata);
				System.out.println("At t=" + t + ", get -> count=" + ratedata.count + ", ws=" + ratedata.windowMS 
						+ ", state:=" + r);
			}
		}
		catch (Throwable e) {
			System.err.println("For t=" + t + ":"); e.printStackTrace();
		}
	}
}
