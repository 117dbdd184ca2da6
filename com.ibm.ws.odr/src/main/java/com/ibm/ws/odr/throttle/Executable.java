/*
 * A job with a settable millisecond execution time, run by Scheduler.
 */
package com.ibm.ws.odr.throttle;

public interface Executable
{
    public long  getExecTime();
    public void  setExecTime(long execTime);
    public void  execute() throws Exception;
}
