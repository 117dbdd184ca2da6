/* Stand-in for WSMM's per-class message statistics of completed dialogs (com.ibm.wsmm.rqm.FinalResponseStats). */
package com.ibm.wsmm.rqm;

public class FinalResponseStats implements Cloneable {
    public long abvgoal;
    public int max1servicetm;
    public int max2servicetm;
    public long proc1tm;
    public long resptm;
    public long resptm2;
    public long serviced;
    public long servicetm;
    public long servicetm2;
    public long waittm;

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public String toString() {
        return "serviced=" + serviced + " servicetm=" + servicetm + " servicetm2=" + servicetm2 + " max1="
                + max1servicetm + " max2=" + max2servicetm + " waittm=" + waittm + " resptm=" + resptm
                + " resptm2=" + resptm2 + " proc1tm=" + proc1tm + " abvgoal=" + abvgoal;
    }
}
