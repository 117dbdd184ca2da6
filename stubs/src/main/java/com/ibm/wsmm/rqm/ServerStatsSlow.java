/* Stand-in for WSMM's slowly changing part of the server statistics (com.ibm.wsmm.rqm.ServerStatsSlow): who sends
 * them and to which gateway, the names the statistics are indexed by (subclasses, classes; per class the counted
 * class and gateway names of dlgMsgStats), and the trigger's identification. */
package com.ibm.wsmm.rqm;

import java.util.ArrayList;

public class ServerStatsSlow implements Cloneable {
    public String gwId;
    public String cellName;
    public String nodeName;
    public String serverName;
    public String gwModule;
    public String proxyCell;
    public String proxyId;
    public ArrayList servantNames;
    public ArrayList subclasses;
    public ArrayList classes;
    public ArrayList countedClasses;
    public ArrayList countedGateways;
    public String constellation;
    public boolean needsNomSvcTimes;
    public long liveCounter;

    public Object clone() {
        try {
            ServerStatsSlow c = (ServerStatsSlow) super.clone();
            c.servantNames = copy(servantNames);
            c.subclasses = copy(subclasses);
            c.classes = copy(classes);
            c.countedClasses = copy2(countedClasses);
            c.countedGateways = copy2(countedGateways);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private static ArrayList copy(ArrayList l) {
        return l == null ? null : new ArrayList(l);
    }

    private static ArrayList copy2(ArrayList l) {
        if (l == null) return null;
        ArrayList c = new ArrayList(l.size());
        for (Object o : l) c.add(copy((ArrayList) o));
        return c;
    }

    public String toString() {
        return "gw=" + gwId + " server=" + cellName + "/" + nodeName + "/" + serverName + " subclasses=" + subclasses
                + " classes=" + classes + " countedClasses=" + countedClasses + " countedGateways=" + countedGateways
                + " liveCounter=" + liveCounter;
    }
}
