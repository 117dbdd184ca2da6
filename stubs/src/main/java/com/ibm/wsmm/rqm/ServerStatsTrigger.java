/* Stand-in for WSMM's request for server statistics (com.ibm.wsmm.rqm.ServerStatsTrigger): a gateway asks one server
 * (targetXd*) for its statistics of the gateway's interval, telling it how many of its admissibility tests for
 * the server passed. */
package com.ibm.wsmm.rqm;

public class ServerStatsTrigger {
    public String gwId;
    public String targetXdCell;
    public String targetXdNode;
    public String targetXdServer;
    public String protocolFamily;
    public long qStatsBeginTime;
    public long qStatsEndTime;
    public String constellation;
    public boolean needsNomSvcTimes;
    public String gwModule;
    public String proxyCell;
    public String proxyId;
    public long liveCounter;
    public int admissibilityTests;
    public int admissibilityPasses;

    public ServerStatsTrigger(QStats q, String cell, String node, String server, int admTests, int admPasses) {
        gwId = q.gwId;
        protocolFamily = q.protocolFamily;
        qStatsBeginTime = q.beginTime;
        qStatsEndTime = q.endTime;
        constellation = q.constellation;
        needsNomSvcTimes = q.needsNomSvcTimes;
        gwModule = q.gwModule;
        proxyCell = q.proxyCell;
        proxyId = q.proxyId;
        liveCounter = q.liveCounter;
        targetXdCell = cell;
        targetXdNode = node;
        targetXdServer = server;
        admissibilityTests = admTests;
        admissibilityPasses = admPasses;
    }

    public String toString() {
        return "ServerStatsTrigger[" + protocolFamily + " gw=" + gwId + " -> " + targetXdCell + "/" + targetXdNode + "/"
                + targetXdServer + " " + qStatsBeginTime + ".." + qStatsEndTime + " admissibility "
                + admissibilityPasses + "/" + admissibilityTests + "]";
    }
}
