/* Stand-in for WSMM's per-item server statistics (com.ibm.wsmm.rqm.ServerItemStats): counts and times (ms) of the
 * items (messages or whole dialogs) of one class a server ran; executingInt is the integral of currentExecuting
 * over time (ms). */
package com.ibm.wsmm.rqm;

public class ServerItemStats implements Cloneable {
    public int currentExecuting;
    public long departs;
    public long serviced;
    public int max1servicetm;
    public int max2servicetm;
    public long servicetm;
    public long servicetm2;
    public long executingInt;

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public String toString() {
        return "executing=" + currentExecuting + " departs=" + departs + " serviced=" + serviced
                + " servicetm=" + servicetm + " servicetm2=" + servicetm2 + " max1=" + max1servicetm
                + " max2=" + max2servicetm + " executingInt=" + executingInt;
    }
}
