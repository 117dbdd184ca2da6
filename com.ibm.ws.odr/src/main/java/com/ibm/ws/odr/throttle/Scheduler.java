/*
 * Runs Executable jobs on one background thread at their exec times. schedule keeps the list
 * sorted by exec time; the worker takes the first job once due, otherwise waiting on this object
 * until that time or a notify. stop clears the flag and interrupts, after which the worker
 * returns.
 */
package com.ibm.ws.odr.throttle;

import java.util.LinkedList;


public class Scheduler implements Runnable
{
	
	private static final Scheduler instance = new Scheduler();
	
	public static Scheduler getInstance() 
	{ 
		return instance; 
	}
	
	private Thread thread;

	private final LinkedList<Executable> queue = new LinkedList<Executable>();
	
	private boolean started = false;
		

	private Scheduler()
	{
		start();
	}
	
	public void start()
	{
		if (!started) 
		{
			started = true;
			thread = new Thread(this, "scheduler");
			thread.start();
		}
	}
	
	public void stop()
	{
		if (started)
		{
			started = false;
			thread.interrupt();
		}
	}


	
	// keeps the queue ordered by exec time, searching from the end
	public synchronized void schedule(Executable e) throws Exception {
		for (int qx = 0; qx < queue.size(); qx++) {
			Executable qe = queue.get(queue.size() - 1 - qx);
			if (qe.getExecTime() <= e.getExecTime())
			{
				// Inserting after the last entry with an equal or earlier time keeps jobs with the
				// same time in submission order.
				queue.add(queue.size()-qx, e);
				return;
			}
		}
		queue.addFirst(e);
		// Notified only when the new job becomes first, the one case that changes the worker's
		// wait deadline.
		this.notify();
	}
	
	public void run() 
	{
		for (;;) {
			try {
				Executable exe = getNextExecutable();
				if (exe == null) return;
				// A failing job is printed and the loop moves on.
				exe.execute();
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}
		}
	}
	
	private synchronized Executable getNextExecutable()
	{		
		while( started )
		{
			long delta;
			if (queue.size() == 0) {
				delta = Long.MAX_VALUE;
				sleep(delta);
				continue;
			}
			Executable exe = queue.getFirst();
			long t = System.currentTimeMillis();
			delta = exe.getExecTime() - t;
			
			
			if (delta <= 0) return queue.removeFirst();
			
			
			sleep(delta);
		}
		return null;
	}

	private synchronized void sleep(long msec) {
		try {
			wait(msec);
		} 
		catch(InterruptedException ig) {
		}
	}
}
