/* Stand-in for WSMM's statistics of one servant (here the server's one JVM) (com.ibm.wsmm.rqm.ServerServantStats):
 * subStats holds a ServerGradeStats per sub class (the order of ServerStatsSlow.subclasses), dlgMsgStats a list of
 * FinalResponseStats per class (the order of ServerStatsSlow.classes); times in ms since the epoch; the heap samples
 * (KB) with their ages (ms before endTime) from memory overload protection. */
package com.ibm.wsmm.rqm;

import java.util.ArrayList;

public class ServerServantStats implements Cloneable {
    public ArrayList dlgMsgStats;
    public ArrayList subStats;
    public long beginTime;
    public long hwm1Time;
    public long hwm2Time;
    public long endTime;
    public int[] heapUsages;
    public int[] nonGarbageEstimates;
    public int[] sampleAges;

    public Object clone() {
        try {
            ServerServantStats c = (ServerServantStats) super.clone();
            if (subStats != null) {
                c.subStats = new ArrayList(subStats.size());
                for (Object o : subStats) c.subStats.add(((ServerGradeStats) o).clone());
            }
            if (dlgMsgStats != null) {
                c.dlgMsgStats = new ArrayList(dlgMsgStats.size());
                for (Object o : dlgMsgStats) {
                    ArrayList l = new ArrayList();
                    for (Object f : (ArrayList) o) l.add(((FinalResponseStats) f).clone());
                    c.dlgMsgStats.add(l);
                }
            }
            if (heapUsages != null) c.heapUsages = heapUsages.clone();
            if (nonGarbageEstimates != null) c.nonGarbageEstimates = nonGarbageEstimates.clone();
            if (sampleAges != null) c.sampleAges = sampleAges.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("  begin=").append(beginTime).append(" end=").append(endTime).append(" hwm1=").append(hwm1Time)
                .append(" hwm2=").append(hwm2Time).append('\n');
        if (subStats != null) {
            for (int i = 0; i < subStats.size(); i++) sb.append("  sub class ").append(i).append(": ").append(subStats.get(i)).append('\n');
        }
        if (dlgMsgStats != null) {
            for (int i = 0; i < dlgMsgStats.size(); i++) sb.append("  class ").append(i).append(" dialog messages: ").append(dlgMsgStats.get(i)).append('\n');
        }
        if (heapUsages != null) sb.append("  heap samples (KB): ").append(java.util.Arrays.toString(heapUsages)).append('\n');
        return sb.toString();
    }
}
