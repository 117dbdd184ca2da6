package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.am.AlarmListener;
import com.ibm.ws.xd.arfm.config.WsmmConfigFactory;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.common.WsmmUtils;
import com.ibm.wsmm.common.XdServer;
import com.ibm.wsmm.grm.model.MemoryUtilCalculator;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsmm.rqm.QStats;
import com.ibm.wsmm.rqm.ServerServantStats;
import com.ibm.wsmm.rqm.ServerStats;
import com.ibm.wsmm.rqm.ServerStatsTrigger;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCTree;
import com.ibm.wsspi.odc.xd.XDODCHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory Overload Protection controller for one server.
 * <p>
 * Periodically samples the heap usage, maintains the memory usage estimate,
 * reports the resulting importance threshold through the ODC and, when useful,
 * triggers an explicit garbage collection.
 */
public class MOC1 implements MemoryOverloadController {
    
	//  ---tc---
	private static TraceComponent tc = Tr.register(MOC1.class,
			"ARFM", "com.ibm.ws.sip.container.util.wlm.nls.Messages");
	
	/** traces memory estimator threshold */
	static private TraceComponent dtc = Tr.register
	    ("detail." + MOC1.class.getName(), "ARFM", "com.ibm.ws.sip.container.util.wlm.nls.Messages");
	//  ---tc---

    /**
     * Control for the calculation of the memory usage estimation and maintenance of the grade.
     */
    private final MemoryUtilCalculator cal;
    
    /**
     *  publisher
     */
    private final AlarmPub fAlarmPublisher;
    
    /** Periodic sampling and reporting worker */
    private final AlarmWorker alarmWorker;

    /** WSMM configuration for this JVM */
    private final GRMConfig grmConf;

    /** Name of this server */
    private final String serverName;
    /** Name of the node of this server */
    private final String nodeName;
    /** Name of the cell of this server */
    private final String cellName;

    /** XD cell structure for this server */
    private final XdServer xdServer;

    // Stuff from the ODC

    /** ODC Tree where configurations are stored */
    private static ODCTree odcTree;

    /** ODC Helper class */
    private static XDODCHelper odc;

    /** Configured heap size */
    private long maxHeapSizeKB;

    private long sampleIntervalMS = 1000;                  // milliseconds between periodic loops
    private boolean gcReleaseQuicklyFromJvm;               // derived from JVM inspection
    private boolean gcOptimizeThroughputFromJvm;           // derived from JVM inspection
    /**
     * 0 disables explicit GCs. -1500 is a marker meaning "broadcast period minus 1500 ms". Any
     * other value is the period in ms.
     */
    private long explicitGcPeriodMSFromJvm;                // derived from JVM inspection
    private long nurserySizeKBFromJvm;                     // derived from JVM inspection
    private boolean useNonMaxEstimatorThresholdFromJvm;    // use default 95% of max?

    private final Runtime runtime = Runtime.getRuntime();

    private ODCNode server = null;
    
    private ODCNode cluster = null;
    
    /**
     * -1 means no cluster override; otherwise this is the estimator threshold in KB.
     */
    private int memoryEstimatorThresholdKBOverride = -1;

    /** Lock guarding the sample buffers */
    private static class SampleLock {}

    /**
     * Guards heapUsages, ngEsts, sampleTimes, nextSample and numSamples. The alarm thread writes
     * them; noteServerStats and showCounts read them.
     */
    private final Object sampleLock = new SampleLock();

    /** Upper bound on the number of buffered samples */
    private static final int MAX_SAMPLES = 300;
    /**
     * A ring buffer that grows 5, 10, 20, ..., 160, 300 and then wraps. nextSample is the next
     * slot to write; numSamples counts valid slots and is at most the length.
     */
    private int[] heapUsages = new int[5];
    private int[] ngEsts = new int[5];
    private long[] sampleTimes = new long[5];
    private int nextSample = 0;
    private int numSamples = 0;
    
    /**
     * Make an instance for the specified server.  Only make one if the filter is enabled.
     * 
     * @param cellName 
     * @param nodeName 
     * @param serverName 
     * @return the new object
     */
    public static MOC1 make(String cellName, String nodeName, String serverName, WsmmAdapter adapter) {
        // The ODC helper and tree are static and fetched once for all instances. If the tree
        // cannot be had, no controller is made.
        try {
            if (odc == null) {
                odc = XDODCHelper.getXdInstance();
            }
            if (odcTree == null) {
                odcTree = odc.mgr.getTree("target");
            }
        }
        catch (ODCException e) {
            //  ---tc---
            Tr.error(tc, "MOC_ODCInitFailed", WsmmUtils.fmt(e));
            //  ---tc---
            return null;
        }
        
        //  ---ODC CONFIG ---
        WsmmConfigFactory.initializeOdc();
        // make returns null while automatic memory overload protection is off, so callers must
        // allow null (SCPMBean.addPlugin ignores it).
        GRMConfig odcCtl = WsmmConfigFactory.getOdcCtl(cellName, adapter);
        //  Do not use the MOC if the GRM config filters are not enabled.
        if (!odcCtl.getAutoMemoryOverloadProtection()) {
            return null;
        }

        return new MOC1(cellName, nodeName, serverName, adapter, odcCtl);
    }
    
    /**
     * Constructor
     * <p>
     * Construct instance for this server.  Save configuration information.  Arrange
     * to publish stats as needed.
     * 
     * @param cellName 
     * @param nodeName 
     * @param serverName 
     */
    private MOC1(String cellName, String nodeName, String serverName, WsmmAdapter adapter, GRMConfig grmConf)  {

        this.serverName = serverName;
        this.nodeName = nodeName;
        this.cellName = cellName;

        this.xdServer = new XdServer(nodeName, serverName);
        this.grmConf = grmConf;

        // Must run before readClusterConfig and the calculator, which both use maxHeapSizeKB.
        inspectJVM();       // set some JVM-specific parameters

        // Get what we need out of the ODC
        try {
            // The same lock reportImportanceThreshold takes around its ODC access.
            synchronized (odcTree) {
                this.server = getServerFromODC();
                if (this.server != null) {
                    this.cluster = server.getNode(odc.cluster);
                    if (this.cluster != null) {
                        readClusterConfig();
                        
                        ODCListener clusterListener = new ODCListener() {
                            private ODCEventType[] interest = 
                                                             { odc.clusterMemoryEstimatorThreshold };
                            public void handleEvent(ODCEvent event) throws Exception {
                                // The listener watches the whole tree, so it re-reads only on
                                // property sets of this server's own cluster node.
                                if (event instanceof ODCEventSetProperty && 
                                    ((ODCEventSetProperty)event).getNode() == cluster)
                                {
                                    readClusterConfig();
                                }
                            }
                            public ODCEventType[] interestEventTypes() {
                                return interest;
                            }
                        };
                        odcTree.addListener(clusterListener);
                    }
                    else {
                        //  ---tc---
                        Exception e = new Exception("no cluster for " + this.server.getLongName());
                        Tr.error(tc, "WCSP_GENLERR", new Object[] {null, WsmmUtils.fmt(e)});
                        //  ---tc---
                    }
                }
            }
        }
        catch (ODCException e) {
            //  ---tc---
            Tr.error(tc, "MOC_ODCErr", new Object[] {WsmmUtils.fmt(e)});
            //  ---tc---
        }

        Boolean gcsReleaseQuickly = grmConf.getGcReleasesQuickly();
        // A configured value wins over what inspectJVM derived; alarm re-reads it every tick.
        boolean gcReleaseQuicklyNow = gcsReleaseQuickly != null ? 
                gcsReleaseQuickly.booleanValue() : gcReleaseQuicklyFromJvm;

        cal = new MemoryUtilCalculator(this.xdServer,
                !gcReleaseQuicklyNow,  // True if GC sometimes does not complete instantaneously
                this.grmConf.getHighMemUtilLimit(),
                this.grmConf.getMemoryMarginRatio(),
                adapter);
        cal.setMaxHeapSize((int)maxHeapSizeKB);
        
        //  ---tc---
        Tr.info(tc, "MOC_Parm_MemBasic", new Object[] {
                new Long(maxHeapSizeKB * 1024), new Long(cal.getM100() * 1024), new Long(cal.getM1() * 1024)});
        //  ---tc---

        //  Set up a recurring Alarm to publish the stats when needed.
        fAlarmPublisher = createAlarmPublisher();
        this.alarmWorker = new AlarmWorker();
        // The first tick comes one interval after construction, and each tick schedules the next.
        fAlarmPublisher.create(this.sampleIntervalMS, alarmWorker);
        //  ---tc---
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Setting alarm for Memory Overload Protection sensor with period of " +
                    sampleIntervalMS + " ms");
        }
        //  ---tc---
    }

    /**
     * Read the cluster configuration and update as needed
     */
    private void readClusterConfig() {
        Float threshold = null;
        try {
            threshold         = (Float) cluster.getProperty(odc.clusterMemoryEstimatorThreshold);
        }
        catch (Exception e) {
            //  ---tc---
            Tr.error(tc, "WCSP_GENLERR", new Object[] {WsmmUtils.fmt(e)});
            //  ---tc---
        }
        // A missing or unreadable property clears the override, so the default threshold applies
        // again.
        if (threshold == null) {
            this.memoryEstimatorThresholdKBOverride = -1;
        }
        else {
            // A percent of the max heap, in KB. E.g. 90 with 1048576 KB gives 943718.
            this.memoryEstimatorThresholdKBOverride = 
                                           Math.round(maxHeapSizeKB * threshold.floatValue()/100);
        }
        //  ---tc---
        if (tc.isDebugEnabled()) {
            float mb = this.memoryEstimatorThresholdKBOverride/1024.0f;
            if (this.memoryEstimatorThresholdKBOverride >= 0) {
                Tr.debug(tc, "memoryEstimatorThreshold override = " + mb + " MB");
            }
            else {
                Tr.debug(tc, "no memoryEstimatorThreshold override");
            }
        }
        //  ---tc---
    }
    
    /**
     * Show current values for diagnostics
     * @return displayable
     */
    public String showCounts() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nDump for MOC. (cell: " + cellName + 
                "; node:" + nodeName + "; server: " + serverName + ")\n");
        sb.append("Server info: ");
        sb.append("maxHeapSizeKB: " + maxHeapSizeKB);
        sb.append("; sampleIntervalMS: " + sampleIntervalMS);
        sb.append("; gcReleaseQuicklyFromJvm: " + gcReleaseQuicklyFromJvm);
        sb.append("; gcOptimizeThroughputFromJvm: " + gcOptimizeThroughputFromJvm);
        sb.append("; explicitGcPeriodMSFromJvm: " + explicitGcPeriodMSFromJvm);
        sb.append("; nurserySizeFromJvm: " + nurserySizeKBFromJvm);
        sb.append("; useNonMaxEstimatorThresholdFromJvm: " + useNonMaxEstimatorThresholdFromJvm);
        if (memoryEstimatorThresholdKBOverride >= 0) {
            sb.append("; memoryEstimatorThresholdOverride: " + memoryEstimatorThresholdKBOverride/1024.
                    + " MB");
        }
        else {
            sb.append("; no memoryEstimatorThresholdOverride");
        }
        sb.append("\n");
        sb.append("Recent " + numSamples + " memory samples: ");
        
        synchronized (sampleLock) {
            int nSamples = heapUsages.length;
            // The oldest valid slot. When the buffer is full, p equals q and the do-while still
            // walks every slot once.
            int p = (this.nextSample + nSamples - this.numSamples) % nSamples;
            int q = this.nextSample % nSamples;
            if (this.numSamples > 0) do {
                sb.append("[time: " + this.sampleTimes[p]);
                sb.append("; sample: " + this.heapUsages[p]);
                sb.append("; estimate:" + this.ngEsts[p] + "] ");
                p = (p+1)%nSamples;
            } while (p != q);
        }
        sb.append("\n");
       
        sb.append("GC and report: ");
        sb.append("lastMajorGcTime: " + alarmWorker.lastMajorGcTime);
        sb.append("; lastMemoryNotHighTime: " + alarmWorker.lastMemoryNotHighTime);
        sb.append("; lastReportValue: " + alarmWorker.lastReportValue);
        sb.append("; lastReportDueToLongThreshold: " + alarmWorker.lastReportDueToLongThreshold);
        sb.append("; lastActualReportTime: " + alarmWorker.lastActualReportTime);
        sb.append("; lastLogicalReportTime: " + alarmWorker.lastLogicalReportTime);
        sb.append("; majorGcHappenedSinceLastLogicalReport: " + 
                  alarmWorker.majorGcHappenedSinceLastLogicalReport);
        sb.append("\n");
       
        sb.append(alarmWorker.showAdmCounts());
        return sb.toString();
    }

    
    // Get the servers configuration object from the ODC
    private ODCNode getServerFromODC() throws ODCException {
        ODCNode server = null;
        ODCNode cell = odcTree.getRoot().getNode(odc.cell, cellName);
        if (cell != null) {
            ODCNode node = cell.getChild(odc.node, nodeName);
            if (node != null) {
                server = node.getChild(odc.server, serverName);
            }
        }
        return server;
    }

    /**
     * Set parameters based on inspecting the JVM
     */
    private void inspectJVM() {

        this.gcOptimizeThroughputFromJvm = true;
        String vendor = System.getProperty("java.vm.vendor");
        String fullVersion = System.getProperty("java.fullversion");
        //  ---tc---
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "JVM vendor=" + vendor + " version=" + fullVersion);
        }
        //  ---tc---
        boolean ibmVendor = vendor == null ? false : vendor.equals("IBM Corporation");
        // Matches "Metronome" or "metronome" in the full version string. Metronome collections are
        // not treated as releasing memory at once.
        boolean metronomeGC = fullVersion == null ? false : fullVersion.contains("etronome");
        this.gcReleaseQuicklyFromJvm = !metronomeGC;
        this.maxHeapSizeKB = runtime.maxMemory()/1024;
        if (metronomeGC) {
            // Metronome is not treated as a throughput-optimizing collector
            this.gcOptimizeThroughputFromJvm = false;
        }
        this.useNonMaxEstimatorThresholdFromJvm = false;
        
        String[] vmArgs = null;
        if (ibmVendor) {
            try {
                // Reflection keeps this class loadable on JVMs without com.ibm.oti.vm.VM. Any
                // failure just leaves vmArgs null.
                Class<?> vmClass = Class.forName("com.ibm.oti.vm.VM");
                Method getVMArgsMethod = vmClass.getMethod("getVMArgs");
                vmArgs  = (String[]) getVMArgsMethod.invoke((Object) null);
                                   // static method, so no receiver
            }
            catch (Exception e) {
                //  ---tc---
                Tr.warning(tc, "MOC_IBMGcUnknown", WsmmUtils.fmt(e));
                //  ---tc---
            }
        }
        if (vmArgs != null) {
            //  ---tc---
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "VM args are " + Arrays.toString(vmArgs));
            }
            //  ---tc---
            long maxNurserySizeKB = -1;         // not given
            // The default when no -Xgcpolicy argument is given.
            String policy = "optthruput";
            for (String arg : vmArgs) {
                if (arg.startsWith("-Xgcpolicy")) {
                    // 11 skips "-Xgcpolicy:", e.g. "-Xgcpolicy:gencon" gives "gencon". A later
                    // argument overrides an earlier one.
                    policy = arg.substring(11);
                }
                else if (arg.startsWith("-Xmnx")) {
                    // Tested before the plain -Xmn case below, which would also match "-Xmnx".
                    maxNurserySizeKB = decodeNumArg(arg.substring(5))/1024;
                }
                else if (arg.startsWith("-Xmn") && arg.length() > 4 && Character.isDigit(arg.charAt(4))) {
                    // Only "-Xmn" directly followed by a digit is a nursery size; other -Xmn
                    // options are skipped.
                    maxNurserySizeKB = decodeNumArg(arg.substring(4))/1024;
                }
            }
            //  ---tc---
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "From parsing command line args: policy=" + policy +
                         ", maxNurserySize=" + maxNurserySizeKB + "KB"); 
            }
            //  ---tc---
            if (!policy.equals("gencon")) {
                // no nursery
                this.nurserySizeKBFromJvm = 0;
            }
            else if (maxNurserySizeKB >= 0) {
                this.nurserySizeKBFromJvm = maxNurserySizeKB;
            }
            else {
                // Assume a nursery of 1/5 of the heap
                this.nurserySizeKBFromJvm = maxHeapSizeKB/5;
                //  ---tc---
                Tr.info(tc, "MOC_UnkIbmNurs", new Object[] { new Long(nurserySizeKBFromJvm) });
                //  ---tc---
            }

            if (policy.equals("gencon") || policy.equals("optavgpause")) {
                // These policies are not treated as throughput-optimizing
                this.gcOptimizeThroughputFromJvm = false;
            }
            if (policy.equals("gencon")) {
                // We want to operate below the actual maxHeap threshold when gencon
                this.useNonMaxEstimatorThresholdFromJvm = true;
            }
        }
        else {
            // Assume that all memory can be recovered in a single GC
            this.nurserySizeKBFromJvm = maxHeapSizeKB;
            //  ---tc---
            Tr.info(tc, "MOC_UnkVendor", new Object[] { vendor });
            //  ---tc---
        }
        //  ---tc---
        if (metronomeGC) {
            // 0 turns explicit GCs off, because the alarm forces one only when the period is
            // positive.
            this.explicitGcPeriodMSFromJvm = 0;
            Tr.info(tc, "MOC_Parm_GcDtOff");
        }
        else if (gcOptimizeThroughputFromJvm) {
            // marker value: period is derived from the control broadcast period
            this.explicitGcPeriodMSFromJvm = 0 - (7500 - 6000);
            // The marker (0 - 1500 = -1500) must match the test in AlarmWorker.alarm, which turns
            // it into the broadcast period minus 1500 ms.
            Tr.info(tc, "MOC_Parm_GcDtRel");
        }
        else {
            // every 60 seconds otherwise
            this.explicitGcPeriodMSFromJvm = 60000;
            Tr.info(tc, "MOC_Parm_GcDt", new Object[] { new Float(explicitGcPeriodMSFromJvm/1000.00) });
        }
        if (this.nurserySizeKBFromJvm == 0) {
            Tr.info(tc, "MOC_Parm_NursAlways");
        }
        else if (this.nurserySizeKBFromJvm >= this.maxHeapSizeKB) {
            Tr.info(tc, "MOC_Parm_NursNever");
        }
        else {
            Tr.info(tc, "MOC_Parm_Nurs", new Long(this.nurserySizeKBFromJvm));
        }
        //  ---tc---
    }
    
    
    /**
     * Convert the IBM standard size specifier into an actual byte count
     * @param value
     * @return actual value in long
     */
    private long decodeNumArg(String value) {
        // Converts a size with an optional k, m or g suffix (either case) to bytes, e.g. "512m"
        // gives 536870912. A non-numeric value throws NumberFormatException.
        long multiplier = 1;
        if (value.endsWith("k") || value.endsWith("K")) {
                multiplier = 1024;
                value = value.substring(0,value.length()-1);
        }
        else if (value.endsWith("m") || value.endsWith("M")) {
                multiplier = 1024*1024;
                value = value.substring(0,value.length()-1);
        }
        else if (value.endsWith("g") || value.endsWith("G")) {          // 1024 x 1024 x 1024
                multiplier = 1024*1024*1024;
                value = value.substring(0,value.length()-1);
        }
        return Long.parseLong(value) * multiplier;        
    }


    /**
     * Create an event publisher
     * @return a Publisher
     */
    protected AlarmPub createAlarmPublisher() {
        // Overridable, so a subclass can supply another publisher.
        return new AlarmPub();
    }
    
    
    /**
     * Report a new importance threshold for this server
     * @param cellName
     * @param nodeName
     * @param serverName
     * @param importanceThreshold 
     */
    private boolean reportImportanceThreshold(String cellName, String nodeName, String serverName, int importanceThreshold) {
        try {
            synchronized (odcTree) {
                // Looked up again when the constructor found no server node, so publishing starts
                // once the server appears in the ODC.
                if(this.server == null) {
                    this.server = getServerFromODC();
                }
                // A missing server is skipped and the call still returns true; only an
                // ODCException returns false.
                if (this.server != null) {
                    odcTree.beginTransaction("SetMemoryOverloadIndicator");
                    try{
                        // Set and committed in one transaction; any failure rolls it back.
                        server.setIntProperty(odc.serverMaxImportanceLevel, importanceThreshold);
                        odcTree.commitTransaction();
                    }
                    catch (Exception e){
                        //  ---tc---
                        Tr.error(tc, "WSCP_GENLERR",
                                 new Object[] {"{cell=" + cellName+", node=" +nodeName+", server="+serverName+"}",
                                               WsmmUtils.fmt(e)});
                        //  ---tc---
                        odcTree.rollbackTransaction();
                    }
                }
            }
        }
        catch (ODCException e) {
            //  ---tc---
            Tr.error(tc, "MOC_ThreReportErr", new Object[] {this.server, WsmmUtils.fmt(e)});
            //  ---tc---
            return false;
        }
        return true;
    }

    /**
     * Record a heap usage sample and the matching non-garbage estimate.
     * The buffers grow up to MAX_SAMPLES and then wrap around.
     */
    private void addSample(long heapKB, long estimateKB, long sampleTime) {
        // Clamped before the int cast so a value above Integer.MAX_VALUE KB does not go negative.
        int heap = (int) Math.min(heapKB, Integer.MAX_VALUE);
        int estimate = (int) Math.min(estimateKB, Integer.MAX_VALUE);
        synchronized (sampleLock) {
            // The buffer is full only when nextSample reaches the end. Below MAX_SAMPLES the
            // arrays double; at MAX_SAMPLES writing wraps to slot 0 and overwrites the oldest.
            if (nextSample == heapUsages.length) {
                if (heapUsages.length < MAX_SAMPLES) {
                    int newLength = Math.min(MAX_SAMPLES, heapUsages.length * 2);
                    heapUsages = WsmmUtils.realloc(heapUsages, newLength, false);
                    ngEsts = WsmmUtils.realloc(ngEsts, newLength, false);
                    sampleTimes = WsmmUtils.realloc(sampleTimes, newLength, false);
                }
                else {
                    nextSample = 0;
                    numSamples = heapUsages.length;
                }
            }
            heapUsages[nextSample] = heap;
            ngEsts[nextSample] = estimate;
            sampleTimes[nextSample] = sampleTime;
            nextSample++;
            // Counts up to the array length and stays there once the buffer has wrapped.
            numSamples = Math.min(numSamples + 1, heapUsages.length);
        }
    }

    /**
     * Copy the buffered samples, oldest first, into the servant stats and clear the buffer.
     */
    public void noteServerStats(ServerStats stats) {
        ServerServantStats servantStats = (ServerServantStats) stats.servantStats.get(0);
        synchronized (sampleLock) {
            int nSamples = heapUsages.length;
            numSamples = Math.min(numSamples, nSamples);
            servantStats.heapUsages = new int[numSamples];
            servantStats.nonGarbageEstimates = new int[numSamples];
            servantStats.sampleAges = new int[numSamples];
            // An empty buffer still gets zero-length arrays, never null.
            if (numSamples == 0) {
                return;
            }
            // The oldest slot. E.g. length 10, nextSample 3 and 10 samples start at 3 and walk
            // 3..9, then 0..2.
            int p = (nextSample + nSamples - numSamples) % nSamples;
            int i = 0;
            int q = nextSample % nSamples;
            do {
                servantStats.heapUsages[i] = heapUsages[p];
                servantStats.nonGarbageEstimates[i] = ngEsts[p];
                servantStats.sampleAges[i] = (int) (servantStats.endTime - sampleTimes[p]);
                p = (p + 1) % nSamples;
                i++;
            }
            while (p != q);
            // The next period starts from slot 0; the arrays keep their size.
            nextSample = 0;
            numSamples = 0;
        }
    }

    public void setServerStatsTrigger(ServerStatsTrigger trigger) {
        alarmWorker.setServerStatsTrigger(trigger);
    }
   
    
    //=========================================================================================
    
    
    /**
     * Periodic alarm handler.
     * <p>
     * On each tick it samples the heap usage, updates the memory estimate, forces a GC
     * when appropriate and reports the importance threshold.
     */
    private class AlarmWorker implements AlarmListener {
        
       /** end time of last major GC */
        private long lastMajorGcTime;
        /** end of latest period when memory was not high */
        private long lastMemoryNotHighTime;
        /** time of last report */
        private long lastLogicalReportTime;
        private long lastActualReportTime;
        /** last report value */
        private int lastReportValue;
        /** If true the last report was due to controlBroadcastThreshold being exceeded */
        private boolean lastReportDueToLongThreshold;
        /** used to define drop */
        private long lastSampleKB;
        /** set true when major GC happens, set false after report */
        private boolean majorGcHappenedSinceLastLogicalReport;
        /** report buffers */
        private Map<String, AdmStatsBuffer> sipAdmStatsBuffers;
        private Map<String, AdmStatsBuffer> httpAdmStatsBuffers;
        /** Counts the drops in memory usage over the recent samples */
        private DropCounter dropCounter;
        /** Values of admission fractions counters */
        private int[] httpAdmissCounts = new int[] {0,0};
        private int[] sipAdmissCounts = new int[] {0,0};
        /** whether the previous sample showed a drop */
        private boolean lastDropping = false;
       
        /** Constructor.  Initialize per-tick state */
        private AlarmWorker() {
            // Both start at construction time, so the first explicit GC waits a full period and
            // memory counts as not high until a sample shows otherwise.
            this.lastMajorGcTime = this.lastMemoryNotHighTime = System.currentTimeMillis();
            this.lastSampleKB = 0;
            // -1 is never a threshold, so the first report always publishes.
            this.lastReportValue = -1;                          // force a report the first time
            // 0 makes the short period count as expired at the first check.
            this.lastActualReportTime = 0;                      // forget about period on first report
            this.lastLogicalReportTime = 0;
            this.lastReportDueToLongThreshold = false;
            this.majorGcHappenedSinceLastLogicalReport = false;
            this.sipAdmStatsBuffers = new HashMap<String, AdmStatsBuffer>();
            this.httpAdmStatsBuffers = new HashMap<String, AdmStatsBuffer>();
            this.dropCounter = new DropCounter(grmConf.getMemoryUsageDropHistory());
        }
        
       /**
        * Receive timer call.
        */
        public void alarm(Object obj) {
            long nowTime = System.currentTimeMillis();
            long nowHeapKB = getHeapUsageKB();
            Boolean gcReleaseQuicklyOverride = grmConf.getGcReleasesQuickly();
            boolean gcReleaseQuicklyNow = gcReleaseQuicklyOverride == null ? 
                 gcReleaseQuicklyFromJvm : gcReleaseQuicklyOverride.booleanValue();
            // Determine whether a major GC happened this interval.
            boolean majorGcHappened;
            // The first sample compares against 0, so it never counts as a drop.
            boolean dropped = nowHeapKB < lastSampleKB;
            int memoryUsageDropHistory = grmConf.getMemoryUsageDropHistory();
            int memoryUsageDropThreshold = grmConf.getMemoryUsageDropThreshold();
            // The counter is resized here when the drop-history setting changes, before this
            // sample is recorded.
            dropCounter.set(dropped, memoryUsageDropHistory);
            int dropCount = dropCounter.getCount();
            int memoryEstimatorThresholdKBTraced = -2;
            // When collections spread over several samples, the GC is taken as done on the first
            // sample after a run of drops, so the calculator gets the final reading.
            if (!gcReleaseQuicklyNow) {
                // If the GC is spread out, report once the drop has ended
                majorGcHappened = lastDropping && !dropped;
            }
            else {
                if (dropped == false) {
                    majorGcHappened = false;
                }
                else {
                    // E.g. with a history of 10 and a threshold of 3, the third drop within the
                    // last 10 samples counts as major.
                    if (dropCount >= memoryUsageDropThreshold) {
                        // Enough drops among the recent samples
                        majorGcHappened = true;
                    }
                    else {
                        long maxNonFullGcMemoryReleaseKBOverride = grmConf.getMaxNonFullGcMemoryReleaseKBOverride();
                        long maxNonMajorGcMemoryReleaseKB = maxNonFullGcMemoryReleaseKBOverride >= 0 ? 
                                 maxNonFullGcMemoryReleaseKBOverride : MOC1.this.nurserySizeKBFromJvm;
                        // A release larger than the nursery (or the override) cannot be a nursery
                        // collection. A nursery of 0 (non-gencon IBM policies) makes every drop
                        // major; a nursery equal to the heap (non-IBM JVMs) never qualifies here.
                        if (lastSampleKB - nowHeapKB > maxNonMajorGcMemoryReleaseKB) {
                            majorGcHappened = true;
                        }
                        else {
                            // Otherwise treat the drop as a major GC only if usage is still
                            // above the memory estimator threshold.
                            memoryEstimatorThresholdKBTraced = MOC1.this.memoryEstimatorThresholdKBOverride;
                            if (memoryEstimatorThresholdKBTraced < 0) {
                                // Under gencon the default is 95% of the max heap, e.g. 1048576 KB
                                // gives 996147 KB; otherwise it is the max heap itself.
                                memoryEstimatorThresholdKBTraced = (int) (MOC1.this.useNonMaxEstimatorThresholdFromJvm ?
                                    Math.round(maxHeapSizeKB * 0.95) : maxHeapSizeKB);
                            }
                            majorGcHappened = nowHeapKB > memoryEstimatorThresholdKBTraced;
                    	}
                    }
                }
            }
            // Must be updated only after the spread-out test above has read it.
            lastDropping = dropped;
            cal.setMemoryUsageSample(nowHeapKB, nowTime, majorGcHappened,
                                                         grmConf.getHighMemUtilLimit(),
                                                         grmConf.getMemoryMarginRatio(),
                                                         grmConf.getMemUtilUpHalflife() * 1000,
                                                         grmConf.getMemUtilDownHalflife() * 1000);

            // While memory is high, periodically force a GC to get a fresh reading and
            // record its effects in this sample.
            long explicitGcPeriod;
            // Explicit GCs are considered only while usage is above M100. lastMemoryNotHighTime
            // marks the latest not-high sample for lastIntervalUrgent.
            if (nowHeapKB <= cal.getM100()) {
                lastMemoryNotHighTime = nowTime;
            }
            else {
                Boolean gcOptimizeThroughputOverride = grmConf.getGcOptimizesThroughput();
                boolean gcOptimizeThroughputNow = gcOptimizeThroughputOverride == null ?
                        gcOptimizeThroughputFromJvm : gcOptimizeThroughputOverride.booleanValue();
                long explicitGcPeriodMSOverride = grmConf.getExplicitGcPeriodMSOverride();
                // Precedence is the configured override (0 disables), then the -1500 marker, then
                // the JVM-derived value. E.g. the marker with a 30000 ms broadcast period gives
                // 28500 ms.
                if (explicitGcPeriodMSOverride >= 0) {
                    explicitGcPeriod = explicitGcPeriodMSOverride;
                }
                else if (explicitGcPeriodMSFromJvm == (0 - (7500 - 6000))) {
                    // Derive the period from the control broadcast period
                    explicitGcPeriod = grmConf.getMemoryOverloadProtectionControlBroadcastPeriodMS() - 1500;
                }
                else {
                    explicitGcPeriod = explicitGcPeriodMSFromJvm;
                }
                // If the period has expired and interval is "urgent" as defined by the threshold,
                // then GC to get new readings.
                if (explicitGcPeriod > 0 && nowTime - lastMajorGcTime >= explicitGcPeriod) {
                    // Throughput-optimizing collectors GC on the period alone; others GC only when
                    // admission was choked over the whole period.
                    if (gcOptimizeThroughputNow || lastIntervalUrgent(explicitGcPeriod, nowTime)) {
                        System.gc();
                        long explicitGcTime   = nowTime;
                        // Time is re-read after System.gc, which can take a while, so the post-GC
                        // sample and lastMajorGcTime carry its end time.
                        nowTime = System.currentTimeMillis();
                        //  ---tc---
                        if ((!gcOptimizeThroughputNow) || tc.isDebugEnabled()) {
                            Tr.info(tc, "MOC_GCTrig", new Object[] {
                                new Date(explicitGcTime),
                                new Date(lastMajorGcTime),
                                new Float(explicitGcPeriod / 1000.0),
                                new Long(cal.getM100() * 1024L),
                                new Date(lastMemoryNotHighTime),
                                new Integer(httpAdmissCounts[0]),
                                new Integer(httpAdmissCounts[1]),
                                new Float(grmConf.getHttpIsChokedFraction()),
                                new Integer(sipAdmissCounts[0]),
                                new Integer(sipAdmissCounts[1]),
                                new Float(grmConf.getSipIsChokedFraction()),
                                gcOptimizeThroughputNow});
                        }
                        //  ---tc---
                        // The explicit GC counts as a major GC
                        majorGcHappened = true;
                        // Re-sampled so the calculator gets the post-GC usage as a major-GC
                        // reading; lastSampleKB below is set from it too.
                        nowHeapKB = getHeapUsageKB();
                        cal.setMemoryUsageSample(nowHeapKB, nowTime, majorGcHappened,
                                                  grmConf.getHighMemUtilLimit(),
                                                  grmConf.getMemoryMarginRatio(),
                                                  grmConf.getMemUtilUpHalflife() * 1000,
                                                  grmConf.getMemUtilDownHalflife() * 1000);
                    }
                }
            }

            // Record the sample in the time series buffer
            long nowEstimateKB = cal.getEstimateAssumingUp();
            // One sample is recorded per tick, with the post-GC reading when a GC was forced.
            addSample(nowHeapKB, nowEstimateKB, nowTime);
            if (majorGcHappened) {
                lastMajorGcTime = nowTime;
                majorGcHappenedSinceLastLogicalReport = true;
        	}
            // The next tick's drop test compares against this sample.
            lastSampleKB = nowHeapKB;

            // Now see if it is time to report the current high water reading.  The rules are,
            // report
            // (1) the threshold value changed (or always the first time)
            // (2) if the period has been exceeded (resets on each report)
            // (3) if a major GC has happened and the short period is exceeded
            //     or, if there is a prior instance of (2)
            long controlBroadcastPeriod = grmConf.getMemoryOverloadProtectionControlBroadcastPeriodMS();
            long controlBroadcastShortPeriod = grmConf.getMemoryOverloadProtectionControlBroadcastShortPeriodMS();
            long deltaLogicalReportTime = nowTime - lastLogicalReportTime;
            long deltaActualReportTime  = nowTime - lastActualReportTime;
            boolean prevReportDueToLongThreshold = lastReportDueToLongThreshold;
            boolean mustReport;
            // The long period counts from the last logical report, whether or not a value was
            // published then.
            if (deltaLogicalReportTime >= controlBroadcastPeriod) {
                mustReport = true;
                lastReportDueToLongThreshold = true;
            }
            else if (deltaActualReportTime >= controlBroadcastShortPeriod &&        // short period, not logical
                                   (majorGcHappened ||
                                    (majorGcHappenedSinceLastLogicalReport && prevReportDueToLongThreshold))) {
                // The short period counts from the last published change. Either a GC this tick
                // qualifies, or a GC since a report made by the long period.
                mustReport = true;
                lastReportDueToLongThreshold = false;
            }
            else {
                mustReport = false;
            }

            if (mustReport) {
                // Publish the new threshold through the ODC
                int reportValue = cal.getCurrentThreshold();
                // The ODC is written only when the threshold changes; an unchanged value still
                // counts as a logical report.
                if (reportValue != lastReportValue) {
                    reportImportanceThreshold(cellName, nodeName, serverName, reportValue);

                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "Changing memory overload indicator from " +
                                 lastReportValue + " to " + reportValue +
                                 ", lastLogicalReportTime=" + WsmmUtils.fmtTime(lastLogicalReportTime) +
                                 ", lastActualReportTime=" + WsmmUtils.fmtTime(lastActualReportTime) +
                                 ", prevReportDueToLongThreshold=" + prevReportDueToLongThreshold + 
                                 ", majorGcHappened=" + majorGcHappened +
                                 ", majorGcHappenedSinceLastLogicalReport=" + majorGcHappenedSinceLastLogicalReport +
                                 ", shortThreshold=" + (controlBroadcastShortPeriod/1000.00) +
                                 ", longThreshold=" + (controlBroadcastPeriod/1000.00) +
                                 ", dropK=" + memoryUsageDropHistory +
                                 ", dropN=" + memoryUsageDropThreshold +
                                 ", dropCount=" + dropCount +
                                 ", estimatorThreshold=" + memoryEstimatorThresholdKBTraced
                                 );
                    }
                    // Only a published change moves lastActualReportTime.
                    lastActualReportTime = nowTime;
                    lastReportValue = reportValue;
                }
                else if (dtc.isDebugEnabled()) {
                    Tr.debug(dtc, "Leaving memory overload indicator at " +
                             lastReportValue +
                             ", lastLogicalReportTime=" + WsmmUtils.fmtTime(lastLogicalReportTime) +
                             ", lastActualReportTime=" + WsmmUtils.fmtTime(lastActualReportTime) +
                             ", prevReportDueToLongThreshold=" + prevReportDueToLongThreshold +
                             ", majorGcHappened=" + majorGcHappened +
                             ", majorGcHappenedSinceLastLogicalReport=" + majorGcHappenedSinceLastLogicalReport +
                             ", shortThreshold=" + (controlBroadcastShortPeriod/1000.00) +
                             ", longThreshold=" + (controlBroadcastPeriod/1000.00) +
                             ", dropK=" + memoryUsageDropHistory +
                             ", dropN=" + memoryUsageDropThreshold +
                             ", dropCount=" + dropCount +
                             ", estimatorThreshold=" + memoryEstimatorThresholdKBTraced
                             );
                }
                // Every due report resets the long period and the GC flag, whether the value
                // changed or not.
                lastLogicalReportTime = nowTime;
                majorGcHappenedSinceLastLogicalReport = false;
        	}
            else if (dtc.isDebugEnabled()){
                Tr.debug(dtc, "FYI, dropK=" + memoryUsageDropHistory +
                            ", dropN=" + memoryUsageDropThreshold +
                            ", dropCount=" + dropCount);
            }
            // Alarms are one-shot, so each tick schedules the next.
            fAlarmPublisher.create(sampleIntervalMS, this);
        }

        /**
         * @return the rounded number of K bytes used by JVM
         */
        private long getHeapUsageKB() {
            return (runtime.totalMemory() - runtime.freeMemory())/1024;
        }
        
        /**
         * Makes the unexpected-family warning log once per worker.
         */
        private boolean protoBitched = false;

        /**
         * Called by RQM when a gw admission statistics report is to be sent
         */
        public void setServerStatsTrigger(ServerStatsTrigger trigger) {
            String gwId = trigger.gwId;
            String protFamily = trigger.protocolFamily;
            Map<String, AdmStatsBuffer> bufs;
            // Only "SIP" and "HTTP" triggers are buffered; triggers of other families are dropped.
            if (protFamily.equals("SIP")) {
                bufs = sipAdmStatsBuffers;
            }
            else if (protFamily.equals("HTTP")) {
                bufs = httpAdmStatsBuffers;
            }
            else {
                if (!protoBitched) {              // avoid logging me to death
                    protoBitched = true;
                    Tr.warning(tc, "WSCP_GENLWRN",
                               new Object[] {trigger, WsmmUtils.fmt(new Exception("Unexpected protocol family"))});
                }
                return;
            }
            // Locked against lastIntervalUrgent and showAdmCounts, which read the buffers under
            // the same lock.
            synchronized (bufs) {
                AdmStatsBuffer buf = bufs.get(gwId);
                if (buf == null) {
                    buf = new AdmStatsBuffer();
                    bufs.put(gwId, buf);
                }
                buf.put(trigger);
            }
        }
        
        /**
         * Decide whether the last interval was "urgent" for the purpose of calling System.gc().
         * It is not urgent if memory was not high for the whole interval, or if the fraction of
         * admissibility passes across all gateways reaches the choked fraction for SIP, or for
         * HTTP.  The summed counts are saved for diagnostics.
         * 
         * @param statsIntervalMS length of the interval to examine
         * @param now current time
         * @return true if a GC is warranted
         */
        private boolean lastIntervalUrgent(long statsIntervalMS, long now) {

            // Reset the saved admissibility statistics
            sipAdmissCounts[1] = sipAdmissCounts[0] = -1;
            // -1 marks counts not computed this time, so MOC_GCTrig shows which checks were
            // reached.
            httpAdmissCounts[1] = httpAdmissCounts[0] = -1;
            
            // Examine memory to see if it has already been high for the interval time
            if (lastMemoryNotHighTime > now - statsIntervalMS) {
                // Memory was not high at some point within the last statsIntervalMS, so the high
                // stretch is too short to warrant a GC.
                return false;
            }

            // By protocol family sum up the admissibility tests and admissibility passes.
            int admTests = 0;
            int admPasses = 0;
            synchronized (sipAdmStatsBuffers) {
                for (AdmStatsBuffer buf : sipAdmStatsBuffers.values()) {
                    int[] sums = buf.getSumStats(statsIntervalMS);
                    admTests += sums[0];
                    admPasses += sums[1];
                }
            }
            // Make sure those that are counted can be shown
            sipAdmissCounts[0] = admTests;
            sipAdmissCounts[1] = admPasses;
            // Enough SIP requests are being admitted: not urgent.
            if (admTests != 0 && (float)admPasses/admTests >= grmConf.getSipIsChokedFraction()) {
                // E.g. 80 passes of 100 tests (0.8) against a choked fraction of 0.5 means SIP is
                // not choked. No SIP tests at all falls through to HTTP.
                return false;
            }
            
            // OK, do all over for HTTP
            admTests = 0;
            admPasses = 0;
            // For HTTP, no tests at all counts as urgent.
            synchronized (httpAdmStatsBuffers) {
                for (AdmStatsBuffer buf : httpAdmStatsBuffers.values()) {
                    int[] sums = buf.getSumStats(statsIntervalMS);
                    admTests += sums[0];
                    admPasses += sums[1];
                }
            }
            // Again make sure those that are counted can be shown
            httpAdmissCounts[0] = admTests;
            httpAdmissCounts[1] = admPasses;
            // Urgent unless enough HTTP requests are being admitted
            return admTests == 0 ||
                    (float)admPasses/admTests < grmConf.getHttpIsChokedFraction();
        
        }
        
        /** Debug aid to view the counts buffer */
        public String showAdmCounts() {
            StringBuilder sb = new StringBuilder();
            sb.append("Http fraction counts: ");
            synchronized (httpAdmStatsBuffers) {
                printBufferAdmCounts(sb, httpAdmStatsBuffers);
            }
            sb.append("\n");
            sb.append("Sip fraction counts: ");
            synchronized (sipAdmStatsBuffers) {
                printBufferAdmCounts(sb, sipAdmStatsBuffers);
            }
            sb.append("\n");
            sb.append("Drop counts: ");
            sb.append(dropCounter.toString());
            sb.append("\n");
            return sb.toString();
        }
        
        private void printBufferAdmCounts(StringBuilder sb, Map<String, AdmStatsBuffer> bufs) {
            for (String gwId : bufs.keySet()) {
                AdmStatsBuffer buf = bufs.get(gwId);
                sb.append("[gwId: " + gwId);
                sb.append("; admTests: " + buf.sumAdmTests);
                sb.append("; admPasses: " + buf.sumAdmPasses + "] ");
            }
        }
        
    }
    
    
    /**
     * Dynamic Circular buffer of ServerStatsTriggers, stored on a per-gwId basis.
     */
    private static class AdmStatsBuffer {
        private static float expandingFactor = 2f;    // multiple for increasing size of circular buffer.
        private ServerStatsTrigger[] elements;
        private int size;
        private int head;                             // next slot to write, available
        private int tail;                             // slot to read or re-read, least recent
        private ServerStatsTrigger lastQualified = null;  // saved for sum adjustment
        private long latestStatsIntevalMS = 60000;       // last specified interval length
        private int sumAdmTests = 0;
        private int sumAdmPasses = 0;
        
        /**
         * Starts with 60000/5000 + 2 = 14 slots.
         */
        private AdmStatsBuffer() {
            // Room for one trigger per five seconds over the interval, plus two
            this.size = (int)(this.latestStatsIntevalMS/5000) + 2;
            this.elements = new ServerStatsTrigger[size];
            this.tail = 0;
            this.head = 0;
        }

        /**
         * The sums grow on every put. When head catches up with tail the buffer is full: the
         * oldest trigger is dropped if it began outside the interval ending at this trigger's end,
         * otherwise the buffer doubles, e.g. from 14 to 28 slots.
         */
        private void put(ServerStatsTrigger trigger) {
            this.elements[this.head] = trigger;
            this.sumAdmTests += trigger.admissibilityTests;
            this.sumAdmPasses += trigger.admissibilityPasses;
            head = head == (this.size-1) ? 0 : head+1;
            if (head == tail) {
                if (this.elements[tail].qStatsBeginTime <=
                        trigger.qStatsEndTime - this.latestStatsIntevalMS) {
                    forwardTail();
                }
                else {
                    this.expand((int) (this.size * this.expandingFactor));
                }
            }
        }
        
        /**
         * The caller's interval is also kept for later puts. Triggers that began at or before the
         * newest end minus the interval are dropped, e.g. newest end 100000 and interval 28500
         * drop those beginning at or before 71500.
         */
        private int[] getSumStats(long numIntervalsMS) {
            this.latestStatsIntevalMS = numIntervalsMS;
            
            // The newest trigger's slot, which is null when nothing was ever put.
            int p = this.head > 0 ? this.head-1 : this.size-1;
            if (this.elements[p] != null) {
                long oldestIntervalBeginTime = this.elements[p].qStatsEndTime - latestStatsIntevalMS;
                while (this.elements[tail] != null) {
                    if (this.elements[tail].qStatsBeginTime <= oldestIntervalBeginTime) {
                        forwardTail();
                    }
                    else {
                        break;
                    }
                }
            }
            return new int[] {this.sumAdmTests, this.sumAdmPasses};
        }
        
        /**
         * Subtracts the previously discarded trigger, not this one, so the sums always include the
         * most recently discarded trigger. Nulling the slot makes getSumStats stop at an emptied
         * buffer.
         */
        private void forwardTail() {
            // Discard the tail element (after we update the sums).
            if (lastQualified != null) {
                this.sumAdmTests -= lastQualified.admissibilityTests;
                this.sumAdmPasses -= lastQualified.admissibilityPasses;
            }
            this.lastQualified = this.elements[tail];
            this.elements[tail] = null; // clean up for GC
            tail = tail == size-1 ? 0 : tail+1;
        }

        /**
         * Copies tail through head, in order, to the front. It is called only when full (head ==
         * tail), where the do-while walks all slots once; afterwards head is the old size and tail
         * is 0.
         */
        private void expand(int target) {
            if (target <= this.size) {
                return;                // already large enough
            }
            ServerStatsTrigger[] newElements = new ServerStatsTrigger[target];
            int p = this.tail;
            int i = 0;
            do {
                newElements[i++] = this.elements[p];
                p = p == this.size-1 ? 0 : p+1;
            }
            while (p != this.head);
            this.elements = newElements;
            this.size = target;
            this.head = i;
            this.tail = 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{AdmStatsBuf: size=");
            sb.append(size);
            sb.append(", head=");
            sb.append(head);
            sb.append(", tail=");
            sb.append(tail);
            sb.append(", latestStatsInterval=");
            sb.append(latestStatsIntevalMS);
            sb.append(", sumAdmTests=");
            sb.append(sumAdmTests);
            sb.append(", sumAdmPasses=");
            sb.append(sumAdmPasses);
            sb.append(", lastQualified=");
            sb.append(lastQualified);
            sb.append("}");
            return sb.toString();
        }
    }
    
    /** 
     * Circular tick buffer to track number of drops in the last N samples
     */
    private static class DropCounter {
        private byte[] drops;
        private int size;
        private int head;
        private int tail;
        private int count = 0;
        
        /**
         * size+1 slots, so head == tail means empty and up to size samples are held. count is the
         * number of drops among them.
         */
        public DropCounter(int size) {
            this.size = size;
            this.drops = new byte[size+1];
            this.tail = 0;
            this.head = 0;
        }
        
        public void set(boolean drop, int newsize) {
            handleSize(newsize);
            byte iDrop = (byte) (drop ? 1 : 0);
            drops[head] = iDrop;
            count += iDrop;
            head = forward(head);
            // The window already held size samples, so the oldest leaves and its drop is no longer
            // counted.
            if (head == tail) {
                // discount the dropped sample and move the tail
                count -= drops[tail];
                tail = forward(tail);
            }
        }
        
        /**
         * Keeps the newest samples, up to newsize of them, in the end slots, with head at newsize
         * (the slot that wraps to 0). count is rebuilt from the kept samples. E.g. shrinking from
         * 10 to 5 keeps the 5 newest.
         */
        private void handleSize(int newsize) {
            if (newsize == this.size) {
                return;
            }
            byte[] newDrops = new byte[newsize + 1];
            if (head == tail) {
                // Nothing to transfer
            }
            else {
                count = 0;
                // Copy the history, newest first, to the end of the new array and
                // stop at the oldest sample or at the start of the array
                int q = newsize - 1;
                int p = backward(head);
                do {
                    newDrops[q] = drops[p];
                    count += newDrops[q];
                    p = backward(p);
                    q -= 1;
                }
                while (p != tail && q != 0);
                newDrops[q] = drops[p];
                count += newDrops[q];
                head = newsize;
                tail = q;
            }
            drops = newDrops;
            size = newsize;
        }
        
        private int forward(int p) {
            return p == size ? 0 : p + 1;
        }
        
        private int backward(int p) {
            return p == 0 ? size : p - 1;
        }
        
        public int getCount() {
            return count;
        }
        
        public String toString() {
            return 
                "{drops: " + Arrays.toString(drops)
                + "; head: " + head
                + "; tail: " + tail
                + "; count: " + count
                + "}";
        }
                
    }
    
    /**
     * Prints the state of AdmStatsBuffer and DropCounter after sample inputs, for checking by eye.
     */
    public static void main(String[] args) {
        admStatsBufferTest();
        dropCounterTest();
    }
    
    private static void admStatsBufferTest() {
        AdmStatsBuffer buf = new AdmStatsBuffer();
        for (int i = 0; i < 4; i++) {
            buf.put(makeServerStatsTrigger("SIP", (10+i)*1000, 1, 1));
        }
        System.out.println(buf);
        System.out.println(Arrays.toString(buf.getSumStats(20*1000)));
        System.out.println(buf);
    }

    private static ServerStatsTrigger makeServerStatsTrigger(String protFamily, long beginTime, 
            int admTests, int admPasses) {
        QStats qStats = new QStats();
        qStats.protocolFamily = "SIP";
        qStats.beginTime = beginTime;
        return new ServerStatsTrigger(qStats, "", "", "", admTests, admPasses);
    }
    
    /** verify dropCounter */
    private static void dropCounterTest() {
        DropCounter dCounter = new DropCounter(10);
        for (int i = 0; i < 20; i++) {
            // Cycles the window size through 5, 6 and 7, changing every three samples.
            int size = 5 + i/3 % 3;
            // True for i = 0 and the powers of two: 0, 1, 2, 4, 8, 16.
            boolean drop = (i & (i - 1)) == 0;
            dCounter.set(drop, size);
            System.out.println("" + i + ", " + size + ": " + dCounter.getCount());
        }
        dCounter.set(false, 20);
        System.out.println("!: " + dCounter.getCount());
    }

    
}
