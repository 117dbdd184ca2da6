/* Stand-in for WSMM's per-message server statistics (com.ibm.wsmm.rqm.ServerResponseStats): the item counts plus the
 * times the gateway needs to model response time - wait, processing (proc1/proc2), response - and how many messages
 * missed their goal (abvgoal). */
package com.ibm.wsmm.rqm;

public class ServerResponseStats extends ServerItemStats {
    public long waittm;
    public long abvgoal;
    public long proc1tm;
    public long proc2tm;
    public long resptm;
    public long resptm2;

    public String toString() {
        return super.toString() + " waittm=" + waittm + " abvgoal=" + abvgoal + " proc1tm=" + proc1tm
                + " proc2tm=" + proc2tm + " resptm=" + resptm + " resptm2=" + resptm2;
    }
}
