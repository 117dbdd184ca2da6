/* Stand-in for WSMM's statistics of one sub class (grade) on a server (com.ibm.wsmm.rqm.ServerGradeStats): its
 * messages and its whole dialogs. */
package com.ibm.wsmm.rqm;

public class ServerGradeStats implements Cloneable {
    public ServerResponseStats msgStats;
    public ServerItemStats wholeDlgStats;

    public Object clone() {
        try {
            ServerGradeStats c = (ServerGradeStats) super.clone();
            if (msgStats != null) c.msgStats = (ServerResponseStats) msgStats.clone();
            if (wholeDlgStats != null) c.wholeDlgStats = (ServerItemStats) wholeDlgStats.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public String toString() {
        return "messages: " + msgStats + "; dialogs: " + wholeDlgStats;
    }
}
