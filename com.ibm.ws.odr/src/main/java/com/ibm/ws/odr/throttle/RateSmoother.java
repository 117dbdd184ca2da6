/*
 * Counts events in time buckets so a caller can ask how many happened in a recent window of up to
 * maxWindowMS milliseconds. The counts array is a ring of running totals: slot i0 is a base whose
 * value precedes t0, each later slot covers bucketWidth ms, and the head slot covers [tHead -
 * bucketWidth, tHead). upTo moves the head forward to a given time; increment and getAverageRate
 * both call it under the lock, and config can reshape the buckets while keeping the recorded
 * counts.
 */
package com.ibm.ws.odr.throttle;

public class RateSmoother
{
	private final String linesep = System.getProperty("line.separator");

	private static class MyLock {}
	private Object lock = new MyLock();

	private int  maxWindowMS;

	private int  numBuckets;

	private int  bucketWidth;

	// cumulative counts, used as a ring buffer from i0 to iHead
	private int[] counts;

	private long tNow;

	private int  iHead = -1;
	private long tHead;

	private int  i0;
	private long t0;

	public RateSmoother(int maxWindowMS, int numBuckets) {
		this.numBuckets = numBuckets;
		// Width is rounded up and the window widened to match: 1000 ms over 3 buckets gives width
		// 334 and maxWindowMS 1002.
		this.bucketWidth = (int) Math.max(1.0, Math.ceil( (float) maxWindowMS / this.numBuckets ));
		this.maxWindowMS = this.numBuckets * this.bucketWidth;
	}

	public synchronized int getMaxWindowMS() {
		return maxWindowMS;
	}
	
	public void config(int requestedMaxWindowMS, int newNumBucketsMin, int newNumBucketsMax) {
		int newNumBuckets, newBucketWidth, newMaxWindowMS;
		
		if (newNumBucketsMin <= 0 || newNumBucketsMax < newNumBucketsMin || requestedMaxWindowMS <= 0)
			throw new IllegalArgumentException();
		
		synchronized (lock) {
			// Nothing changes when the current shape already covers the requested window with a
			// bucket count and width inside the requested bounds.
			if (this.maxWindowMS >= requestedMaxWindowMS
					&& newNumBucketsMin <= this.numBuckets
					&& this.numBuckets <= newNumBucketsMax
					&& requestedMaxWindowMS / newNumBucketsMax <= this.bucketWidth 
					&& this.bucketWidth <= Math.ceil(requestedMaxWindowMS / newNumBucketsMin))
				return;
			

			// The new count is the rounded geometric mean of the bounds: 4 and 16 give 8, so a
			// 1000 ms request gives width 125.
			newNumBuckets = (int) Math.round(Math.sqrt((double) newNumBucketsMin * newNumBucketsMax));
			newBucketWidth = (int) Math.ceil((float) requestedMaxWindowMS / newNumBuckets);
			newMaxWindowMS = newBucketWidth * newNumBuckets;

			if (iHead < 0) {
				this.maxWindowMS = newMaxWindowMS;
				this.numBuckets = newNumBuckets;
				this.bucketWidth = newBucketWidth;
				return;
			}
			
			final int nbk = counts.length;
			
			final int newSize = newNumBuckets + 2;


			int[] newCounts = new int[newSize];
			
			// redistribute the old buckets' counts proportionally over the new buckets
			final long newT0 = Math.max(t0, tNow + 1 - newMaxWindowMS);
			int inew = 1;
			long tnew = newT0 + newBucketWidth;

			// i is the old bucket holding newT0 and tBucketOld is its end; each pass covers the
			// span up to whichever old or new bucket ends first.
			int i = i0 + 1 + (int) (newT0 - t0) / bucketWidth;
			long tBucketOld = t0 + (i-i0) * bucketWidth;
			if (i >= nbk) i -= nbk;
			double cover = bucketWidth;
			double sum2 = 0;
			long tBucketNew;
			for (long t = newT0; t <= tNow; t = tBucketNew) 
			{
				// The old head bucket is cut at tNow + 1 and cover shrinks to its elapsed part, so
				// its count spreads only over time already passed.
				if (tBucketOld > tNow + 1) {
					tBucketOld = tNow + 1;
					cover = tNow + 1 - (tHead - bucketWidth);
				}

				tBucketNew = (tnew < tBucketOld) ? tnew : tBucketOld;
				
				double whole = counts[i] - counts[(i == 0 ? nbk : i) - 1];
				// Old counts are split in proportion to overlap; sum2 is a running total, so
				// newCounts stays cumulative and a slot written several times keeps its last
				// total.
				final double fraction = (tBucketNew - t) / cover;				
				final double dCount2 = whole * fraction;
				sum2 += dCount2;
				newCounts[inew] = (int) Math.round(sum2);

				if (tBucketNew == tnew && tnew <= tNow) { // the bucket holding tNow stays the head
					tnew += newBucketWidth; inew++;
				}
				if (tBucketOld == tBucketNew) {
					tBucketOld += bucketWidth; i++;
					if (i == nbk) i = 0;
				}				
			}

			this.maxWindowMS = newMaxWindowMS;
			this.numBuckets = newNumBuckets;
			this.bucketWidth = newBucketWidth;
			counts = newCounts;
			iHead = inew;
			tHead = tnew;
			i0 = 0;
			t0 = newT0;
		}
	}

	public static class RateData {
		public int count;
		public int windowMS;

		public RateData() {
		}
	}
	
	public void getAverageRate(long t, int windowMS , RateData ratedata)
	{
		if (windowMS < 0)
			throw new IllegalArgumentException("windowMS=" + windowMS);

		synchronized(lock) 
		{
			if (windowMS > maxWindowMS) {
				throw new IllegalArgumentException("Requested window too large (windowMS=" + windowMS
						+ ", maxWindowMS=" + maxWindowMS + ")");
			}
			if (windowMS == 0 || this.iHead == -1) {
				ratedata.windowMS = 0;
				ratedata.count = 0;
				return;
			}
	
			upTo(t);

			// Example: t0 0, width 100, tNow 950, windowMS 300 give tail 651 and tailn 6; the
			// count covers [600, 1000) and the reported window is 351 ms.
			final long  tail = Math.max(tNow + 1 - windowMS, t0);
			final int  numbuckets = counts.length;
			final int  tailn = (int) (tail - t0) / bucketWidth; 
			int  iTail = i0 + tailn;
			if (iTail >= numbuckets) iTail -= numbuckets;
			long tTailn = t0 + tailn * bucketWidth;

			ratedata.windowMS = (int) (tNow + 1 - tTailn);
			// Slot iTail holds the total before tTailn, so the difference is the events from
			// tTailn through the head.
			ratedata.count = counts[iHead] - counts[iTail];
		}
	}

	public void increment( long t )
	{
		int		nbk;

		synchronized (lock) 
		{
			int iBucket = upTo(t);
			// Read after upTo, which allocates counts on first use.
			nbk = counts.length;

			// counts are cumulative, so every bucket up to the head grows
			for(;;) {
				counts[iBucket] += 1;


				if (iBucket == iHead) 
					break;
				iBucket++; 
				if (iBucket >= nbk) iBucket -= nbk;
			}					
		}
	}

	// advances the ring to time t and returns the bucket index for t
	private int upTo(long t)
	{
		int distanceQ = 0;

			
		// The ring holds a base slot plus numBuckets + 1 time buckets; the head starts at slot 1,
		// covering [t, t + bucketWidth).
		if (iHead == -1) {
			iHead = 1;

			i0 = 0;
			this.tNow = t;
			t0 = tNow;
			tHead = t0 + bucketWidth;
			counts = new int[numBuckets + 2];
		} 
		
		else if (t < t0 - bucketWidth) {
			throw new IllegalArgumentException("Time " + t + " is not recent enough (it0=" 
					+ t0 + ", tHead=" + tHead + ", bucketWidth=" + bucketWidth + ")");
		}
		
		else if (t < t0)
		{
			// A time up to one bucket before t0 is charged to the base slot.
			return i0;
		}
		
		else
		{
			int iBucket;
			long nLate;
			int iNewHead;
			final int nbk = counts.length;
			tNow = Math.max(t, tNow);


			if (t < tHead) {
				distanceQ = 1 + (int) (t - t0) / bucketWidth;
				iBucket = i0 + distanceQ;
				if (iBucket >= nbk) iBucket -= nbk;
				return iBucket;
			}

			// move the head forward, carrying the cumulative count into each new bucket
			nLate = 1 + (t - tHead) / bucketWidth;
			distanceQ = iHead - i0; if (distanceQ < 0) distanceQ += nbk;
			final boolean wraps = distanceQ + nLate >= nbk;

			// A jump of at least the ring size first skips the surplus, so the loop turns the ring
			// once. Width 100, tHead 1000, t 1250 gives nLate 3 and tHead 1300.
			if (nLate >= nbk) {
				iNewHead = iHead;
				tHead += (nLate - nbk) * bucketWidth;
			}
			else {
				iNewHead = iHead + (int) nLate;
				if (iNewHead >= nbk) iNewHead -= nbk;
			}

			do {
				int carried = counts[iHead];
				iHead++;
				if (iHead == nbk) iHead = 0;
				tHead += bucketWidth;
				counts[iHead] = carried;
			} while (iHead != iNewHead);

			// the head overran the tail: the oldest bucket follows the head
			if (wraps) {
				// The slot after the head becomes the base, and t0 moves so the head is nbk - 1
				// buckets after it.
				i0 = iHead + 1;
				if (i0 == nbk) i0 = 0;
				t0 = tHead - (nbk - 1) * bucketWidth;
			}
		}

		return iHead;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("{" + "maxWindowMS=" + maxWindowMS + ", numBuckets=" + numBuckets + ", bucketWidth=" + bucketWidth + ", iHead=" + iHead); 
		if (iHead >= 0) {
			buf.append(", i0=" + i0 + ", t0=" + t0 + ", tHead=" + tHead + ", tNow=" + tNow+", counts=[");
			for (int i = 0; i < counts.length; i++) {
				if (i > 0)		buf.append(", ");
				if (i % 10 == 0)	buf.append(linesep);
				buf.append(Integer.toString(counts[i]));
			}
			buf.append("]");
		}
		buf.append("}");
		return buf.toString();
	}

}
