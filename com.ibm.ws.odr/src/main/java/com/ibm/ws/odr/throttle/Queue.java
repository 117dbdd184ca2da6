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


    /**
     * @return 0 when the job may run now, 1 when it is scheduled to run at its exec time
     */
    public synchronized int exec(Executable job) throws Exception {
    	// At most maxCount calls per interval run at once; later ones are scheduled one interval
    	// apart. With interval 1000 and maxCount 1: a call at t=0 runs, a call at t=100 is
    	// scheduled for 1000, and a call at t=200 is scheduled for 2000.
    	int  rv = 0;
    	int maxCount = profile.getMaxCount();
    	// Once a full interval has passed since startInterval, counting restarts and this job runs
    	// now.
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
    		count = 1;
    		return rv;
    	}
    	if (count < profile.getMaxCount()) {
    		count++;
    		return rv;
    	}
    	long currentTime = System.currentTimeMillis();
    	if (currentTime >= nextExecTime) {
    		nextExecTime = startInterval; // nothing waiting: the job runs in the interval after the current one
    	}
    	long wait = profile.getInterval();
    	nextExecTime += wait;
    	startInterval = nextExecTime; // the job opens the interval it runs in
    	job.setExecTime(nextExecTime);
    	scheduler.schedule(job);
    	rv = 1;
    		
        return rv;
    }

    public String toString() {		
    	return this.name;
    }
}
