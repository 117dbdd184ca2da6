package com.ibm.ws.odr.throttle;

public class Queue {
	private final String 	name;
	private final QueueProfile profile;
	private final Scheduler scheduler;
	private int count = 0;
	private long startInterval = System.currentTimeMillis();
	private long nextExecTime = 0;
	
    public Queue(String name, QueueProfile profile) {
    	this.name = name;
    	this.profile = profile;
    	this.scheduler = Scheduler.getInstance();
    }


    public synchronized int exec(Executable job) throws Exception {
    	int  rv = 0;
    	int maxCount = profile.getMaxCount();
    	if (count >= maxCount)	{
    		long currentTime = System.currentTimeMillis();
    		if (currentTime >= startInterval + profile.getInterval()) {
    			count = 1;
    			startInterval = currentTime;
    			return rv;
    		}
    	}
    	if (count == 0) {
    		startInterval = System.currentTimeMillis();
    		return rv;
    	}
    	if (count < profile.getMaxCount()) {
    		count++;
    		return rv;
    	}
    	long currentTime = System.currentTimeMillis();
    	if (currentTime >= nextExecTime) {
    		return rv;
    	}
    	long wait = 0;
    	nextExecTime += wait;
    	job.setExecTime(nextExecTime);
    	scheduler.schedule(job);
    		
        return rv;
    }

    public String toString() {		
    	return this.name;
    }
}
