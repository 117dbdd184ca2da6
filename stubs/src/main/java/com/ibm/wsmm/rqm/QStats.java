/* Stand-in for WSMM's gateway queue statistics (com.ibm.wsmm.rqm.QStats): the gateway's report interval (ms since the
 * epoch) and identification, which a ServerStatsTrigger carries to the servers. */
package com.ibm.wsmm.rqm;

public class QStats {
    public String protocolFamily;
    public long beginTime;
    public long endTime;
    public String constellation;
    public boolean needsNomSvcTimes;
    public String gwId;
    public String gwModule;
    public String proxyCell;
    public String proxyId;
    public long liveCounter;

    public String toString() {
        return "QStats[" + protocolFamily + " gw=" + gwId + " " + beginTime + ".." + endTime + "]";
    }
}
