/* Stand-in for WebSphere XD's ODC helper (com.ibm.wsspi.odc.xd.XDODCHelper): the cell's types plus XD's - service
 * policies (svccls -> svcgoal child, txcls -> svccls edge; svccls and txcls are children of the cell) and the
 * server, node and cluster properties that routing, admission control and memory overload protection use.
 * getXdInstance is the process's one helper (the same object as com.ibm.ws.xd.odc.XDODCHelper.getXDInstance). */
package com.ibm.wsspi.odc.xd;

import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;

public class XDODCHelper extends ODCHelper {
    public final ODCNodeType svccls = new ODCNodeType("svccls");
    public final ODCNodeType svcgoal = new ODCNodeType("svcgoal");
    public final ODCNodeType txcls = new ODCNodeType("txcls");

    public final ODCPropertyDescriptor serverWeight = new ODCPropertyDescriptor("serverWeight", server, Integer.class);
    // 0..100: requests of lower importance are not admitted
    public final ODCPropertyDescriptor serverMaxImportanceLevel = new ODCPropertyDescriptor("serverMaxImportanceLevel", server, Integer.class);
    public final ODCPropertyDescriptor serverPercentageMemUsed = new ODCPropertyDescriptor("serverPercentageMemUsed", server, Integer.class);
    // heap sizes in bytes
    public final ODCPropertyDescriptor serverHeapCur = new ODCPropertyDescriptor("serverHeapCur", server, Long.class);
    public final ODCPropertyDescriptor serverHeapMax = new ODCPropertyDescriptor("serverHeapMax", server, Long.class);
    public final ODCPropertyDescriptor serverHeapHigh = new ODCPropertyDescriptor("serverHeapHigh", server, Long.class);
    public final ODCPropertyDescriptor serverHeapLow = new ODCPropertyDescriptor("serverHeapLow", server, Long.class);
    public final ODCPropertyDescriptor serverHeapBase = new ODCPropertyDescriptor("serverHeapBase", server, Long.class);
    // requests per second
    public final ODCPropertyDescriptor serverMaxRate = new ODCPropertyDescriptor("serverMaxRate", server, Float.class);
    // "true" / "false" (and the affinity variants of the ODR's CWODR.ServerMaintenanceMode.* messages)
    public final ODCPropertyDescriptor nodeMaintenanceMode = new ODCPropertyDescriptor("nodeMaintenanceMode", node, String.class);
    public final ODCPropertyDescriptor serverMaintenanceMode = new ODCPropertyDescriptor("serverMaintenanceMode", server, String.class);
    // false for a single server's own cluster (named "node:server")
    public final ODCPropertyDescriptor clusterIsReal = new ODCPropertyDescriptor("clusterIsReal", cluster, Boolean.class);
    // percent of the maximum heap
    public final ODCPropertyDescriptor clusterMemoryEstimatorThreshold = new ODCPropertyDescriptor("clusterMemoryEstimatorThreshold", cluster, Float.class);
    // the SIP application's selection expression (from its sip.xml)
    public final ODCPropertyDescriptor sipXmlExpression = new ODCPropertyDescriptor("sipXmlExpression", webModule, String.class);
    public final ODCPropertyDescriptor svcgoalImportance = new ODCPropertyDescriptor("svcgoalImportance", svcgoal, Integer.class);

    protected XDODCHelper() {
        mgr.addEdgeType(txcls, svccls);
    }

    public static XDODCHelper getXdInstance() {
        return com.ibm.ws.xd.odc.XDODCHelper.getXDInstance();
    }
}
