/*
 * Holds a queue's immutable settings: a name, the job count allowed per interval, the interval
 * length and a maximum queue length; Queue reads the count and the interval.
 */
package com.ibm.ws.odr.throttle;

public class QueueProfile 
{
	private final String name;
	private final int maxCount;
	private final long interval;
	private final int maxQueueLen;

	public QueueProfile(String name, int maxCount, long interval, int maxQueueLen) {
		this.name = name;
		this.maxCount = maxCount;
		this.interval = interval;
		this.maxQueueLen = maxQueueLen;
	}

	public String getName() {
		return name;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public long getInterval() {
		return interval;
	}

	public int getMaxQueueLen() {
		return maxQueueLen;
	}

}
