/*
 * Collects per-gateway SIP workload statistics and answers gateway requests for them. The wrap
 * method reads a private header from each incoming message and wraps the queued item in a
 * PluginQueueable. It also creates, on first use, the MyServerStats entry for the header's gateway
 * id and one grade-stats slot per subflow. The count* and *DialogEnd callbacks then add message
 * and dialog counts, times and squared times into those entries under the entry's own lock. When a
 * ServerStatsTrigger addressed to this cell, node and server arrives, a clone of the gateway's
 * stats is stamped with trigger fields and sent through a per-gateway ServerStatsSender, created
 * on first use. Orphan dialogs are counted separately in one lazily created MyServerOrphanStats.
 */
package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.ws.sip.container.servlets.ext.SipServletMessageExt;
import com.ibm.ws.sip.container.util.Queueable;
import com.ibm.ws.sip.container.util.wlm.QueueableTransformer;
import com.ibm.ws.sip.container.util.wlm.SipContainerWLMHooks;
import com.ibm.ws.sip.container.util.wlm.SipContainerWLMHooksFactory;
import com.ibm.ws.sip.container.util.wlm.SipDialogContext;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC5;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC6;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MemoryOverloadController;
import com.ibm.ws.xd.arfm.config.WsmmConfigFactory;
import com.ibm.wsmm.comm.CommFactory;
import com.ibm.wsmm.comm.ServerStatsSender;
import com.ibm.wsmm.comm.ServerStatsTriggerReceiver;
import com.ibm.wsmm.comm.ServerStatsTriggerReceiverImpl;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.common.WsmmUtils;
import com.ibm.wsmm.grm.comm.StatsReceiver;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsmm.rqm.FinalResponseStats;
import com.ibm.wsmm.rqm.QStats;
import com.ibm.wsmm.rqm.ServerGradeStats;
import com.ibm.wsmm.rqm.ServerItemStats;
import com.ibm.wsmm.rqm.ServerOrphanStatsSlow;
import com.ibm.wsmm.rqm.ServerResponseStats;
import com.ibm.wsmm.rqm.ServerServantOrphanStats;
import com.ibm.wsmm.rqm.ServerServantStats;
import com.ibm.wsmm.rqm.ServerStats;
import com.ibm.wsmm.rqm.ServerStatsSlow;
import com.ibm.wsmm.rqm.ServerStatsTrigger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * SIP container plugin implementation of QueueableTransformer and SCPInterface.
 * 
 * It wraps incoming queueables to collect per-gateway server stats and orphan dialog stats,
 * and sends the server stats to the gateways through ServerStatsSender instances.
 * 
 * On construction the instance registers itself and the dialog failover listener
 * with the SIP container WLM hooks.
 */
public class QueueableTransformerImpl implements QueueableTransformer, SCPInterface
{

    /**
     * Trace component used for every entry, exit, debug and error record in this class.
     */
    private TraceComponent tc = Tr.register(QueueableTransformerImpl.class, "ARFM", "com.ibm.ws.sip.container.util.wlm.nls.Messages");
    /**
     * Passed on to the config parser, the trigger receiver, the failover listener and every
     * PluginQueueable created by wrap.
     */
    private final WsmmAdapter adapter;
    
    /**
     * Supplies the server stats wait time used by the roll-over checks, and is passed to
     * CommFactory when senders are created.
     */
    private GRMConfig config = null; //the parser's instance
    /**
     * Holds the first instance built by either getInstance overload; later calls return it
     * unchanged.
     */
    private static QueueableTransformerImpl singleton = null;//two types singleton

    /**
     * Entries are added in wrap and consumeStatsTrigger, always inside synchronized(this), and are
     * never removed here.
     */
    private Hashtable senders = new Hashtable(); // Key-String=Gateway service name, Value-ServerStatsSender
    /**
     * Despite the comment, wrap stores entries under the rqmID it parses from the private header
     * and always puts MyServerStats values. Readers in this class cast them to that type or to
     * ServerStats.
     */
    private Hashtable serverStats = new Hashtable(); // Key-String=Gateway service name, Value-ServerStats
    /**
     * Obtained at field initialisation, so it already exists when the constructor registers this
     * instance with it.
     */
    private SipContainerWLMHooks sipContainerHook = SipContainerWLMHooksFactory.getSipContainerHooks(); // the hook we get from SipContainerWLMHooksFactory
    /**
     * Built in the constructor and handed to the container hook next to this transformer.
     */
    private final WLMDialogFailoverListenerImpl failoverListener; // get from WLMDialogFailoverListenerImpl
    
    // The following three field variables save orphan dialog related message
    private MyServerOrphanStats orphanStats; 
    /**
     * Created together with orphanStats and held as the only element of orphanStats.servantStats,
     * so both always refer to the same orphan record.
     */
    private ServerServantOrphanStats orphanServantStats; 
    /**
     * Written by orphanDialogEnd with the time of the last orphan dialog close.
     */
    private long lastOrphanDlgChgTm;
    
    /**
     * Not assigned anywhere in this class, so it stays null.
     */
    private StatsReceiver statRecv = null;
    /**
     * Delivers ServerStatsTrigger messages to consumeStatsTrigger through the anonymous client
     * built in the constructor.
     */
    private ServerStatsTriggerReceiver sstRecv = null;
    /**
     * The three names below are read once from the AdminService and are compared against each
     * trigger's target to accept or reject it.
     */
    private final String serverName;
    private final String cellName;
    private final String nodeName;
    
    /* *** MOC5 and MOC6 *** */
    private MemoryOverloadController moc = null; // Support memory overload cntrl
    /**
     * A public lock object that other code can synchronize on.
     */
    public final Object svStatsMu = new Object();
    
    /**
     * Creates the transformer without a memory overload controller.
     */
    private QueueableTransformerImpl(WsmmAdapter adapter){
    	
    	// The order matters: the names and config must exist before the trigger receiver is
    	// created, because its callback can immediately reach consumeStatsTrigger, which uses
    	// them.
    	if(tc.isEntryEnabled())
    		Tr.entry(tc, "QueueableTransformerImpl(WsmmAdapter)");
		//	admin service gives cell, node and server names
    	AdminService mgr = AdminServiceFactory.getAdminService();
    	
    	// Reads the cell, process and node names from the runtime admin service once, so they can
    	// be final fields.
    	cellName = mgr.getCellName();
    	serverName = mgr.getProcessName();
    	nodeName = mgr.getNodeName();
    	// Stores the adapter after the names are read; the config parser built below also receives
    	// it.
    	this.adapter = adapter;
    	
    	// Logs the identity that triggers are later matched against.
    	if (tc.isDebugEnabled())
		{
			Tr.debug(tc, "cell="+cellName+", node="+nodeName+", server="+serverName );
		}
    	
    	//	Create the GRMConfig parser
		config =  WsmmConfigFactory.getDirectCtl(cellName, adapter);        
                               
		// Receiver for server stats triggers
		ServerStatsTriggerReceiver.Client receiverClient = new ServerStatsTriggerReceiver.Client() {
            // Runs the callback on the receiver's thread and sends the trigger to the outer
            // instance's handler.
            public void consumeStats(ServerStatsTrigger sst) {
            	// Qualified this is needed to reach the enclosing transformer from the anonymous
            	// class.
            	QueueableTransformerImpl.this.consumeStatsTrigger(sst);
            }
        };
		// Registers for triggers addressed to this cell, node and server under the
		// "SIP-ctr-plugin" label.
		sstRecv = new ServerStatsTriggerReceiverImpl(adapter, config,
                receiverClient, cellName, nodeName, serverName, null, "SIP-ctr-plugin");
		
    	// Obtain the dialog failover listener
    	failoverListener = WLMDialogFailoverListenerImpl.getInstance(adapter);
    	
    	 // Registration with the container hook is done last, so the container only sees a fully
    	 // built transformer and listener.
    	 try{
         // Set the Queueable Transormer to the the sipcontainer hook
         sipContainerHook.setQueueableTransformer(this); 
         // Set the dialog failover listener to  sipcontainer hook
         sipContainerHook.setWLMDailogFailoverListner(failoverListener);
         }
         catch(Exception e)
         {
         	// A failed registration is logged with both objects and the formatted exception and is
         	// not rethrown, so construction still completes.
         	Tr.error(tc, "QTI_SetQTIListenerFail",
         			 new Object[]{"{QueueableTransformer=" + this + ", WLMDailogFailoverListner=" + failoverListener + "}", WsmmUtils.fmt(e)});
         }
        
    	// Exit trace for the single-argument constructor.
    	if(tc.isEntryEnabled())
    		Tr.exit(tc, "QueueableTransformerImpl(WsmmAdapter)");
    }

    /**
     * Creates the transformer with a memory overload controller.
     * This is an overload version of the constructor.
     * 
     * @param moc The MOC5/MOC6 controller object that needs stats data, can be null.
     */
    private QueueableTransformerImpl(WsmmAdapter adapter, MemoryOverloadController moc)
    {
    	// Runs the whole single-argument constructor first, including the hook registration. A
    	// trigger handled before the next assignment therefore sees moc as null and skips the
    	// controller.
    	this(adapter);
    	
    	/* Support MOC5 and MOC6 */
    	if (tc.isEntryEnabled())
    	{
    		// Entry trace is written only after the delegated constructor has already returned.
    		Tr.entry(tc, "QueueableTransformerImpl(WsmmAdapter, MemoryOverloadController)");
    	}
    	
    	// May be null, in which case every moc call in consumeStatsTrigger is skipped.
    	this.moc = moc;
    	
    	if (tc.isEntryEnabled())
    	{
    		// Exit trace for the controller-aware constructor.
    		Tr.exit(tc, "QueueableTransformerImpl(WsmmAdapter, MemoryOverloadController)");
    	}
    }
    
    /**
     * Handles a server stats trigger: computes the server stats for the trigger's
     * gateway and sends them.
     * 
     * @param sst
     */
    private void consumeStatsTrigger(ServerStatsTrigger sst)
    {
    	/* Support MOC5/MOC6 */
    	if (tc.isEntryEnabled())
    	{
    		// Entry trace for trigger handling.
    		Tr.entry(tc, "consumeStatsTrigger");
    	}

    	// Stays null for non-SIP triggers or when no stats exist yet for the gateway, and then
    	// nothing is sent.
    	ServerStats ssFull = null;

    	/* send stats summary for scp queueables */	    					
    	String gw = sst.gwId;
    	
    	// Accepts only triggers whose target server, node and cell all equal this process's names.
    	// Any mismatch is logged as an error and dropped before the controller sees it.
    	if (!(sst.targetXdServer.equals(serverName) && sst.targetXdNode.equals(nodeName) && sst.targetXdCell.equals(cellName)))
    	{
        	// The error lists both this process's identity and the full trigger.
        	Tr.error(tc, "WSCP_GENLERR", new Object[]{"{this="+cellName+"/"+nodeName+"/"+serverName+", trigger="+sst+"}",null});
    		// Exit trace marks a rejected trigger.
    		if (tc.isEntryEnabled())
    		{
    			// The "mismatch" exit value tells a rejection apart from a normal exit.
    			Tr.exit(tc, "consumeStatsTrigger", "mismatch");
    		}
    		// Returns before the controller or any sender is touched.
    		return;
    	}
    	// The controller gets every accepted trigger, even one whose protocol family is not SIP.
    	if (moc != null)
    	{
    		// Hands the accepted trigger to the memory overload controller.
    		moc.setServerStatsTrigger(sst);
    	}
    	
	    /* We only support SIP plugins.  So anything else can be ignored */
    	if ("SIP".equals(sst.protocolFamily))
    	{
	        // Returns null when wrap has not yet created stats for this gateway id, or when
	        // cloning fails.
	        ssFull = computeServerStatsFromSST(gw, sst);
	        // Only a completed snapshot reaches the controller and the sender.
	        if (ssFull != null)
		    {
		    	/* Support MOC5 and MOC6 */
		    	if (moc != null)
		    	{	
			        // The controller sees the same snapshot that is about to be sent.
			        moc.noteServerStats(ssFull);
		    	}

				// The first read happens without the lock. The null check inside the block below
				// keeps to at most one sender per gateway, but it tests this earlier read again
				// instead of reading the table a second time.
				ServerStatsSender sender = 	(ServerStatsSender) this.senders.get(gw);
			    // Assure there is one sender only
				synchronized (this)
				{
			        // Creates and stores the gateway's sender when none was found.
			        if (sender == null){
			        	// Builds the sender from the gateway id and the parsed config.
			        	sender = CommFactory.getServerStatsSender(gw, config);
			        	// Stores the sender so later triggers and wrap calls reuse it.
			        	this.senders.put(gw, sender);
			        }
				}
				// Send the computed server stats
				sender.sendStats(ssFull);		
	    	}
    	}
    	
    	// Exit trace for trigger handling.
    	if (tc.isEntryEnabled())
    	{
    		// Normal exit, reached for handled triggers and for non-SIP ones alike.
    		Tr.exit(tc, "consumeStatsTrigger");
    	}
    }

    /**
     * Builds the snapshot that is sent for a trigger. Under the gateway entry's lock it may roll
     * the high-water-mark window, clones the live stats, and then, when rolled, moves each max1
     * service time into max2 and zeroes max1 in the live copy. Trigger fields are then copied onto
     * the clone outside the lock.
     */
    private ServerStats computeServerStatsFromSST(String gw, ServerStatsTrigger sst)
    {
    	/* support MOC5 and MOC6 */
    	if (tc.isEntryEnabled())
    	{
    		// Entry trace for snapshot building.
    		Tr.entry(tc, "computeServerStatsFromSST");
    	}
    	
    	// The cast assumes the map only holds MyServerStats, which holds because wrap is the only
    	// writer here.
    	MyServerStats ss = (MyServerStats) serverStats.get(gw);

    	// A null entry means no message for this gateway has passed through wrap yet.
    	if (ss == null)
    	{
        	/* unexpected.  We should have computed SS before sending QS. */
    		if (tc.isEntryEnabled())
    		{
    			// The exit value names the cause of the null return.
    			Tr.exit(tc, "computeServerStatsFromSST", "unexpected gateway");
    		}
        	// The caller treats null as nothing to send.
        	return null;
    	}
    	// Read once per call. This method compares elapsed milliseconds against sswt*60, while
    	// computeServerStats compares against sswt unscaled.
    	long sswt = config.getServerStatsWaitTime();
    	/* We are sending these stats right now */
    	/* Reconstruct what is necessary for output stats */
    	/* There is some minor skew here.  We are wrapping since the skew should be 	small (order of the sendQStats wait time), but this will be the duration we 	report the output stats over. */
    	long msNow = System.currentTimeMillis();
    	/*
    	 * The SST means the creation of a new server stats object.  Any stats will
    	 * come through with stats over the whole (configured) wait time.
    	 */
    	ServerStats ssFull = null;
	    // Locks the same object that the count* and dialogEnd callbacks lock, so the roll, the
	    // clone and the resets see a consistent set of counters.
	    synchronized (ss) {
	        // get the servant stat to check with msNow
	        ServerServantStats sss = (ServerServantStats) ss.servantStats.get(0);
	        // A roll needs both enough elapsed time and at least one message since the last roll.
	        // For example, with sswt 1000 the threshold is 60000 ms, so hwm1Time 10000 and msNow
	        // 75000 give 65000 > 60000, and the window rolls if hasNewMsg is set.
	        boolean rollReport2 = msNow - sss.hwm1Time > sswt*60 && 										ss.hasNewMsg;
	        // When rolling, the window start moves on.
	        if (rollReport2) {
	        	// Shifts the window start: the old hwm1Time becomes hwm2Time and now becomes
	        	// hwm1Time.
	        	sss.hwm2Time = sss.hwm1Time;
	        	// The new window start is the time of this call.
	        	sss.hwm1Time = msNow;
	        }			
	    	// The clone is taken after the time shift but before the max resets, so the snapshot
	    	// still carries this window's max1 values.
	    	try
	    	{
	    		// Whether clone copies the nested lists or shares them depends on
	    		// MyServerStats.clone, which is not defined in this class.
	    		ssFull = (ServerStats) ss.clone();
	    	}
	    	catch (CloneNotSupportedException cnse)
	    	{
	        	// A failed clone is logged as an error, and no stats are sent for this trigger.
	        	Tr.error(tc, "WSCP_GENLERR", new Object[]{"{sst="+sst+", stats="+ss+"}", WsmmUtils.fmt(cnse)});
	    		// Exit trace for the failed clone.
	    		if (tc.isEntryEnabled())
	    		{
	    			// The exit value names the exception.
	    			Tr.exit(tc, "computeServerStatsFromSST", "CloneNotSupportedException");
	    		}
	    		// Returns null so the caller sends nothing.
	    		return null;
	    	}
	        // The resets below change only the live entry, not the snapshot already taken.
	        if (rollReport2) {
				/*
				 * swap the stats block and reset
				 * msgStats
				 */
				// first handle new reports for server
				int k, nk, jj, njj;
				// Holds each subclass grade-stats entry during the reset loop.
				ServerGradeStats sssgs;
				// first handle the sub class stats
				for (k = 0, nk = sss.subStats.size(); k < nk; k++) {
					// One entry per subflow class that wrap registered.
					sssgs = (ServerGradeStats) sss.subStats.get(k);
		
					// Keeps the finished window's maximum in max2 and starts max1 again from 0;
					// this is done for both message and whole-dialog stats.
					sssgs.msgStats.max2servicetm = sssgs.msgStats.max1servicetm;
					// max1 restarts at 0 for the new window.
					sssgs.msgStats.max1servicetm = 0;

					// The same shift is applied to the whole-dialog maximum.
					sssgs.wholeDlgStats.max2servicetm = sssgs.wholeDlgStats.max1servicetm;
					// The whole-dialog max1 also restarts at 0.
					sssgs.wholeDlgStats.max1servicetm = 0;
				}
				// now handle the final responses
				for (jj = 0, njj = sss.dlgMsgStats.size(); jj < njj; jj++) {
					// dlgMsgStats holds one list per class, built by dialogEnd, with one
					// FinalResponseStats per gateway and class pair.
					ArrayList sbCfrsp = (ArrayList) sss.dlgMsgStats.get(jj);
					// Every per-pair entry of this class gets the same shift.
					for (k = 0, nk = sbCfrsp.size(); k < nk; k++) {
						// Holds each per-pair final response entry during the reset.
						FinalResponseStats frs;
						// Cast from the class list that dialogEnd fills.
						frs = (FinalResponseStats) sbCfrsp.get(k);
						
						// Shifts the pair's maximum in the same way.
						frs.max2servicetm = frs.max1servicetm;
						// The pair's max1 restarts at 0.
						frs.max1servicetm = 0;
					}
				}
				// Cleared only when a roll happened. Without a roll the flag stays set, so a later
				// trigger can still roll.
				ss.hasNewMsg = false;
			}
	    }
	    
    	// Debug trace of the trigger.
    	if ( tc.isDebugEnabled() ) {
    		// Logs the whole trigger.
    		Tr.debug(tc, "ServerStatsTrigger : " + sst.toString() );
    	}
    	
    	/* Begin stats summary for scpa queueables */
    	((ServerServantStats) ssFull.servantStats.get(0)).endTime = msNow;
    	
    	// The remaining fields are copied from the trigger onto the snapshot, so the receiver can
    	// match the reply to its own request.
    	ssFull.qStatsEndTime = sst.qStatsEndTime;
    	
    	
    	// These slow fields come from the trigger rather than from the live stats, which leave
    	// constellation and gwId null.
    	ssFull.slow.constellation = sst.constellation;
    	// Copied from the trigger.
    	ssFull.slow.needsNomSvcTimes = sst.needsNomSvcTimes;
    	// Fills in gwId, which wrap left null on the live entry.
    	ssFull.slow.gwId = sst.gwId;
    	// Copied from the trigger.
    	ssFull.slow.gwModule = sst.gwModule;
    	// Copied from the trigger.
    	ssFull.slow.proxyCell = sst.proxyCell;
    	// Copied from the trigger.
    	ssFull.slow.proxyId = sst.proxyId;
    	// Copied from the trigger.
    	ssFull.slow.liveCounter = sst.liveCounter;
    	// Exit trace for snapshot building.
    	if (tc.isEntryEnabled())
    	{
    		// The "success" exit value marks a snapshot ready to send.
    		Tr.exit(tc, "computeServerStatsFromSST", "success");
    	}
    	// The caller passes this snapshot to the moc and to the sender.
    	return ssFull;
    }

    /**
     * Get instance, create instance if null.
     * This overload passes a memory overload controller to a newly created instance.
     * 
     * @param moc The MOC5/MOC6 controller object that needs stats data.
     * @return QueueableTransformerImpl
     */
    public static QueueableTransformerImpl getInstance(WsmmAdapter adapter, MemoryOverloadController moc)
    {
    	// The check and the assignment are not synchronized. The moc argument only takes effect if
    	// this call creates the instance; otherwise the existing instance is returned as it is.
    	if(singleton == null)
    		singleton = new QueueableTransformerImpl(adapter, moc);
    	
    	// Returns the shared instance.
    	return singleton;
    }
    
    /**
     * This is an overload version of getInstance.
     * A newly created instance has no memory overload controller.
     * 
     * @return QueueableTransformerImpl.
     */
    public static QueueableTransformerImpl getInstance(WsmmAdapter adapter)
    {
    	// An instance created here has moc null, and a later call to the moc overload does not add
    	// one.
    	if(singleton == null)
    		singleton = new QueueableTransformerImpl(adapter);
    	
    	// Returns the shared instance.
    	return singleton;
    }
    
    /**
     * Dumps the collected server stats per gateway and the orphan stats as text.
     */
    public String showCounts()
    {
    	// StringBuffer collects the whole dump before it is returned.
    	StringBuffer strBuf = new StringBuffer();
    	// The heading names the cell, node and server.
    	strBuf.append("\n").append("Dump for SIP Container Plugin with cell=" + cellName + ", node=" + nodeName + ", server=" +serverName + ":\n");
    	
    	// The gateway ids to report.
    	Set gwIds = serverStats.keySet();
    	// Iterates over a copy of the key set, so wrap can add gateways while the dump runs
    	// without breaking the iteration.
    	Iterator it = new ArrayList(gwIds).iterator();  
	 	// One block per gateway id in the copy.
	 	while(it.hasNext()){
	 		
	    	// Each id comes from the snapshot copy.
	    	String gwId = (String) it.next();
	    	// The value is read again from the live map for each id.
	    	ServerStats ss = (ServerStats) serverStats.get(gwId);    		
    		// Skips an id whose value is null when it is read again.
    		if (ss == null)
    			continue;
    		
    		// Takes the same lock as the counting callbacks, so each gateway's text shows one
    		// consistent state.
    		synchronized(ss)
    		{
    			// Labels the block with the gateway id.
    			strBuf.append("For gateway=" + gwId + ", serverStats is:\n");
    			// The block text comes from the stats object's own toString.
    			strBuf.append(ss.toString());
            }
    	}
        
        // Blank line before the orphan section.
        strBuf.append("\n");
    	// orphanStats stays null until the first orphan message or noteOrphanDialog call, and the
    	// dump then prints NULL.
    	if (orphanStats != null)
        	synchronized (orphanStats)
        	{
        		// Printed under the orphanStats lock.
        		strBuf.append("ServerOrphanStats is:\n" + orphanStats.toString());
            }
    	else
        	strBuf.append("ServerOrphanStats is: NULL\n");
        
    	// Returns the dump as one string.
    	return strBuf.toString();
    }

    
    /**
     * Parses up to six fields from the private header and, when a gateway id is present, wraps the
     * item in a PluginQueueable. The same call creates on first use the gateway's stats entry, the
     * subflow's grade slot or the orphan record, and the gateway's sender.
     */
    public Queueable wrap(SipDialogContext glueDialog, Queueable toBeQueuedItem, SipServletMessageExt scpQueueableData)
    {
    	// t1 is both the start of the wrap timing trace and the first change time of a new
    	// subflow's grade stats.
    	long t1 = System.currentTimeMillis();
        // Entry trace with the three arguments.
        if ( tc.isEntryEnabled() ) {
        	Object[] args = { glueDialog, toBeQueuedItem, scpQueueableData };
    		// Records the dialog, the item and the message.
    		Tr.entry( tc, "wrap", args );
    	}
        
        //Get private Header value
        String privateHeader = scpQueueableData.getHeader(SipMessageConstants.PRIVATE_HEADER_NAME);
        // A message without the private header is passed through unwrapped and is not counted.
        if(privateHeader == null){
        	// Debug trace for the header-less case.
        	if(tc.isDebugEnabled()){      	
        		Tr.debug(tc, "Incoming a message without private header.");
        	}
    		// The original item is returned unchanged.
    		return toBeQueuedItem;
        }
        
        // These hold the six header values; they stay at 0 or null when a field is not parsed.
        long waitTime = 0;
        long abvGoal = 0;
        // The gateway id, also used as the key into serverStats and senders.
        String rqmID = null;
        String flowID = null;
        String subflowID = null;
        // Passed to PluginQueueable; the *MsgEnd callbacks later add its square to proc1tm.
        long proc1tm = 0;
        
        // Used only for the last field when no separator follows it.
        int LEN = privateHeader.length();
        // The next field starts one character after the previous separator.
        int begIndex = 0;
        int endIndex = 0;
        // Fields are read by position: 0 rqmID, 1 subflowID, 2 waitTime, 3 proc1tm, 4 flowID, 5
        // abvGoal. Each value starts two characters after the field start.
        final int N_PRIVATE_HEADER_VALUE = 6;
        // The update step moves begIndex past the separator that was just found.
        for(int i = 0; i < N_PRIVATE_HEADER_VALUE; begIndex = endIndex + 1, i++){
        	
        	// For fields 0 to 4, a missing separator makes endIndex -1 and the substring or parse
        	// below gets an end before its start; only field 5 falls back to the header length.
        	endIndex = privateHeader.indexOf(SipMessageConstants.PRIVATE_HEADER_REGEX, begIndex);
        	
        	// Field 0: the gateway id.
        	if(i == 0){
        		// Skips the two characters at the field start.
        		rqmID = privateHeader.substring(begIndex + 2, endIndex);
        	}//get rqmID
        	else if(i == 1){
        		// Also skips two leading characters.
        		subflowID = privateHeader.substring(begIndex + 2, endIndex);
        	}//get subflowID
        	else if(i == 2){
        		// Parsed as decimal digits.
        		waitTime = parseStr2long(privateHeader, begIndex + 2, endIndex);
        	}//get waitTime
        	else if(i == 3){
        		// Parsed as decimal digits.
        		proc1tm = parseStr2long(privateHeader, begIndex + 2, endIndex);
        	}//get proc1tm
        	else if(i == 4){
        		// Skips two leading characters.
        		flowID = privateHeader.substring(begIndex + 2, endIndex);
        	}//get flowID
        	else if(i == 5){
        		// Only the last field may end at the end of the header instead of at a separator.
        		if(endIndex < 0)
        			endIndex = LEN ;
        		// Parsed as decimal digits.
        		abvGoal = parseStr2long(privateHeader, begIndex + 2, endIndex);
        	}//get abvGoal
        }
        
        // A header ending in ",b" marks load-balanced work.
        boolean isLB = privateHeader.endsWith(",b");
        if(tc.isDebugEnabled()){      	
      		// Logs the parsed values.
      		Tr.debug(tc,"HEADER_ABVGOAL = " + abvGoal +
      				"; HEADER_FLOWID = " + flowID+ 
      				"; HEADER_PROC1TM = " + proc1tm +
      				"; HEADER_RQMID = " + rqmID+ 
      				"; HEADER_SUBFLOWID = " + subflowID +
      				"; HEADER_WT = " + waitTime + 
      				"; balance="+ isLB );      	
         }
        
        /* support MOC5 and MOC6 */
       	if( isLB )
       	{
       		// Both instances are fetched; either may be null.
       		MOC5 moc5 = MOC5.getInstance();
       		// MOC6 is used only when MOC5 is null.
       		MOC6 moc6 = MOC6.getInstance();
       		// The "SIP" protocol label is passed to the controller.
       		if( moc5 != null )
       			moc5.receivedLoadBalancedWork("SIP");
       		else if( moc6 != null )
       			moc6.receivedLoadBalancedWork("SIP");
       	}
        
        // An empty gateway id leaves the message unwrapped, because the statistics are keyed by
        // it.
        if ( rqmID.length() == 0 )
        {
            // Debug trace for the missing id.
            if ( tc.isDebugEnabled() )
    		{
            	// Logs that the id could not be read.
            	Tr.debug( tc, "Cannot get rqmID from private header.");
           	}
            // The original item is returned unchanged.
            return toBeQueuedItem;
            
        } 
        
        // Defaults to counting as a normal message when the dialog aux cannot be read.
        boolean orphanMsg = false;
        
        // Any exception from reading or casting the aux object is only traced, and the message is
        // counted as normal.
        try{
        	// The cast requires the context's aux object to be a DialogAuxImpl.
        	DialogAuxImpl auxObj = (DialogAuxImpl)glueDialog.getDialogAux();
        	// A null aux object leaves the message counted as normal.
        	if ( null != auxObj )
        		orphanMsg = auxObj.isOrphanDialog();
    	}catch (Exception e){
    		// Debug trace of the failure.
    		if ( tc.isDebugEnabled() )
    		{
    			// Logs the formatted exception.
    			Tr.debug( tc, "Getting DialogAux fails." + WsmmUtils.fmt(e) );
    		}
    	}
    	// The arrival time starts the proc2tm and service time measurements in the count*
    	// callbacks and the window times of a new stats entry.
    	long startTime = scpQueueableData.getArrivedTime();
    	
		// The wrapper holds this transformer and all parsed values for the later count* callbacks.
		PluginQueueable pq = new PluginQueueable(this, glueDialog, toBeQueuedItem, 
				scpQueueableData, waitTime, rqmID, flowID, subflowID, abvGoal, proc1tm, startTime, 
				orphanMsg, this.adapter);
		
		// Orphan messages go only to the orphan record; normal messages go to the per-gateway
		// entry.
		if (orphanMsg)
		{
			// Debug trace for orphan messages.
			if(tc.isDebugEnabled())
				Tr.debug(tc, "in orphan wrap!");
			
			// The instance lock guards lazy creation, so only one orphan record is built.
			synchronized(this){
				// The same creation code appears in noteOrphanDialog.
				if(orphanStats == null){
					// Builds the orphan record.
					orphanStats = new MyServerOrphanStats();
					// Its single servant stats entry.
					orphanServantStats = new ServerServantOrphanStats();
					
					// The slow part holds the servant name and the parallel gateway and class
					// lists.
					orphanStats.slow = new ServerOrphanStatsSlow();
					// The only servant name listed is this server.
					orphanStats.slow.servantNames = new ArrayList(1);
					// Adds this server's name.
					orphanStats.slow.servantNames.add(serverName );
					// Classes run parallel to gateways.
					orphanStats.slow.classes = new ArrayList();
					// Gateways run parallel to classes.
					orphanStats.slow.gateways = new ArrayList();

					// One servant entry only.
					orphanStats.servantStats = new ArrayList(1);
					// orphanServantStats and orphanStats.servantStats.get(0) refer to the same
					// object.
					orphanStats.servantStats.add(orphanServantStats);
					// Final response stats in the same order as the gateway and class pairs.
					orphanServantStats.dlgMsgStats = new ArrayList();
					// Dialog-wide counters for orphan dialogs.
					orphanServantStats.wholeDlgStats = new ServerItemStats();					
				}
				
				// gateways, classes and dlgMsgStats are parallel lists. A new (rqmID, flowID) pair
				// appends to all three at the same index, which countOrphanMsgEnd later finds with
				// the same lookup.
				int index = WsmmUtils.indexOf(orphanStats.slow.gateways, orphanStats.slow.classes, rqmID, flowID);
		        // -1 means the pair has not been seen before.
		        if (index== -1){
		        	// Appended at the same index as the class.
		        	orphanStats.slow.gateways.add(rqmID);
		        	// Appended at the same index as the gateway.
		        	orphanStats.slow.classes.add(flowID);
		        	// A new empty response stats entry for the pair.
		        	FinalResponseStats frsj = new FinalResponseStats();
		        	// Appended at the pair's index.
		        	orphanServantStats.dlgMsgStats.add(frsj);
		        }
		        
			}//sync orphanStats
			
		}//end orphan msg wrap
		else
		{
			// Debug trace for normal messages.
			if(tc.isDebugEnabled())
				Tr.debug(tc, "normal wrap!");
			
			// Both are set inside the instance lock below, then updated under the entry's own
			// lock.
			MyServerStats ss = null;
			ServerServantStats sss = null;
			// The instance lock covers only the lookup and creation of the gateway entry;
			// per-message updates use the finer ss lock.
			synchronized(this){
	            // The lookup is keyed by the gateway id.
	            ss = (MyServerStats)serverStats.get(rqmID);

	            // First message for this gateway: build the entry with one servant stats object.
	            if(ss == null){
	    			// The entry's single servant stats.
	    			sss = new ServerServantStats();
	            	// The entry itself.
	            	ss = new MyServerStats();
	            	//WSMMServerSlowStats
	            	ServerStatsSlow slow = new ServerStatsSlow();
	            	// gwId and constellation stay null here and are only filled in on snapshots.
	            	slow.gwId = null;
	            	// The server identity goes on the slow part.
	            	slow.cellName = cellName;
	            	// Same as above.
	            	slow.nodeName = nodeName;
	            	// Same as above.
	            	slow.serverName = this.serverName;
	            	// The only servant name listed is this server.
	            	slow.servantNames = new ArrayList(1);
	            	// Adds this server's name.
	            	slow.servantNames.add(this.serverName);
	            	
	            	// subclasses and sss.subStats are parallel: a subflow's position in subclasses
	            	// is the index of its grade stats.
	            	slow.subclasses = new ArrayList();
	            	// classes, countedClasses, countedGateways and dlgMsgStats are grown together
	            	// by dialogEnd.
	            	slow.classes = new ArrayList();
	            	// Stays null here.
	            	slow.constellation = null;
	            	// Filled by dialogEnd.
	            	slow.countedClasses = new ArrayList();
	            	// Filled by dialogEnd.
	            	slow.countedGateways = new ArrayList();
	            	
	            	//ServerServantStats
	            	sss.dlgMsgStats = new ArrayList();
		            
	            	// Attaches the slow part.
	            	ss.slow = slow;
	            	// Starts empty; grown below together with subclasses.
	            	sss.subStats = new ArrayList();
	            	// All three window times start at the arrival time of the first message.
	            	sss.beginTime = startTime;
	            	// Same start time.
	            	sss.hwm2Time = startTime;
	            	// Same start time.
	            	sss.hwm1Time = startTime;
	            	// One servant entry only.
	            	ss.servantStats = new ArrayList(1);
	            	// The snapshot code always reads servantStats.get(0).
	            	ss.servantStats.add(sss);
	            	// Debug trace for a new entry.
	            	if(tc.isDebugEnabled())
	            		Tr.debug(tc, "New a ServerStats.");
	            	// Published only after it is fully built.
	            	serverStats.put(rqmID, ss);
	            }
	            else
	            	sss = (ServerServantStats) ss.servantStats.get(0);
				
			}
			
			// Per-gateway lock shared with the count* callbacks, dialogEnd and the snapshot
			// builders.
			synchronized(ss){
				// Marks the entry as changed, which allows the next roll of the max service times.
				if (!ss.hasNewMsg )
		        	ss.hasNewMsg = true;

	        	// The first message of a subflow adds it to subclasses and appends its grade stats
	        	// at the same index.
	        	int index = ss.slow.subclasses.indexOf(subflowID);
	        	// A negative index means the subflow is new.
	        	if (index < 0) {
	        		// We need to manage this new subflow class
	        		// it still may not be an error however.
	        		// Might have been a failover or a home split
	        		// message.
	        		ss.slow.subclasses.add(subflowID);
	        		// The new grade stats entry for this subflow.
	        		MyServerGradeStats sgs = new MyServerGradeStats();
	        		
	        		// Starts the time-weighted executing count at this call's time.
	        		sgs.lastMsgCountChgTime = t1;
	        		// Per-message counters.
	        		sgs.msgStats = new ServerResponseStats();
	        		// Whole-dialog counters.
	        		sgs.wholeDlgStats = new ServerItemStats();

	        		// Appended at the same index the subflow got in subclasses.
	        		sss.subStats.add(sgs);
	        	}
        	} // end of ss sync			
		}

		// Makes sure the gateway has a sender before any trigger for it arrives.
		synchronized (this)
		{
			// Only needs synchronization for assigning senders
	        ServerStatsSender sender = (ServerStatsSender) this.senders.get(rqmID);
	        
	        // Creates one only when missing.
	        if (sender == null)
	        {
	        	// Built from the gateway id and the config.
	        	sender = CommFactory.getServerStatsSender(rqmID, config);
		    	// Stored for later use.
		    	this.senders.put(rqmID, sender);
	        }
		}			        

        // Exit trace reports how long wrap took in milliseconds.
        if ( tc.isEntryEnabled() ) {
            // End time for the trace.
            long t2 = System.currentTimeMillis();
        	// The elapsed time is t2 - t1.
        	Tr.exit( tc, "wrap for ==== "+ (t2-t1) );
    	}
		
		// Returned only on the path where the gateway entry exists.
		return pq;
    }
    
	/**
	 * Called when a dialog-starting message begins execution. Raises both the message and the
	 * dialog executing counts and counts a dialog departure. It requires that wrap already created
	 * the entry and subflow slot for pq's ids, since a missing one is not checked for.
	 */
	public void countDlgInitMsg(PluginQueueable pq, SipServletMessageExt scpQueueableData, boolean handledLocally) 
	{
		// Entry trace.
		if ( tc.isEntryEnabled() ) {
    		Tr.entry( tc, "countDlgInitMsg" );
    	}
		// The lookup is keyed by the gateway id stored in pq.
		ServerStats ss = (ServerStats)serverStats.get(pq.getRqmID());
		
		// Same per-gateway lock used by wrap and the snapshot builders.
		synchronized(ss){
			// The single servant entry.
			ServerServantStats sss = (ServerServantStats) ss.servantStats.get(0);
	    
			// Finds the subflow's position, which is also the index of its grade stats.
			int index = ss.slow.subclasses.indexOf(pq.getSubflowID());
			// The cast relies on wrap having built this slot.
			MyServerGradeStats sgs = (MyServerGradeStats) sss.subStats.get(index);
			// The counter is raised before noteExec, so noteExec records the new count as the
			// level from now on.
			++sgs.msgStats.currentExecuting;
			// One time reading serves both proc2tm and noteExec.
			long nowTime = System.currentTimeMillis();
			// proc2tm is the time from arrival to start of execution, clamped at 0 in case the
			// clock reads earlier than the start time.
			pq.setProc2tm(Math.max(nowTime - pq.getStartTime(), 0));
			//count regular msg execute items
			noteExec(nowTime, sgs, true);

			// Dialog-level counters are raised as well.
			++sgs.wholeDlgStats.currentExecuting;
			// Counts one dialog departure.
			++sgs.wholeDlgStats.departs;
			
			// The false argument updates the dialog time integral instead of the message one.
			noteExec(nowTime, sgs, false);
		}// end of ss sync
		
		// Exit trace.
		if ( tc.isEntryEnabled() ) {
    		Tr.exit( tc, "countDlgInitMsg" );
    	}
	}

	/**
	 * Same as countDlgInitMsg for a message inside an existing dialog, but only the per-message
	 * executing count changes.
	 */
	public void countDlgContMsg(PluginQueueable pq, SipServletMessageExt scpQueueableData, boolean handledLocally) 
	{
    	// Entry trace.
    	if ( tc.isEntryEnabled() )
    		Tr.entry( tc, "countDlgContMsg" );
		// The lookup is keyed by the gateway id stored in pq.
		ServerStats ss = (ServerStats)serverStats.get(pq.getRqmID());
		
		// Same per-gateway lock.
		synchronized(ss){
			// The single servant entry.
			ServerServantStats sss = (ServerServantStats) ss.servantStats.get(0);
	    
			// The subflow's index in the parallel lists.
			int index = ss.slow.subclasses.indexOf(pq.getSubflowID());
			// Requires the slot that wrap created.
			MyServerGradeStats sgs = (MyServerGradeStats) sss.subStats.get(index);
			
			// One more message executing.
			++sgs.msgStats.currentExecuting;
			// One time reading for both uses below.
			long nowTime = System.currentTimeMillis();
			// Clamped at 0 as in countDlgInitMsg.
			pq.setProc2tm(Math.max(nowTime - pq.getStartTime(), 0));
			
			// Updates the message time integral.
			noteExec(nowTime, sgs, true);

		}// end of ss sync
		// Exit trace.
		if ( tc.isEntryEnabled() )
			 Tr.exit( tc, "countDlgContMsg" );
	}

	/**
	 * Counts an orphan dialog start only when its (gateway, class) pair is already registered and
	 * the message was load balanced. orphanStats must already exist, from wrap or
	 * noteOrphanDialog.
	 */
	public void countOrphanInitMsg(PluginQueueable pq, SipServletMessageExt scpQueueableData, String remoteGatewayName, String subflowClass, boolean handledLocally, boolean isLoadBalanced) 
	{
		// Entry trace.
		if ( tc.isEntryEnabled() )
    		Tr.entry( tc, "countOrphanInitMsg" );
		
		// Set by the lookup below.
		int index = 0;
		// Locks the orphan record, as the other orphan callbacks do.
		synchronized(orphanStats){
	        // Same parallel-list lookup that wrap uses to register the pair.
	        index = WsmmUtils.indexOf(orphanStats.slow.gateways, orphanStats.slow.classes, remoteGatewayName, subflowClass);
	        // Both conditions are needed to count.
	        if (index >= 0 && isLoadBalanced){
	        	// One more orphan dialog executing.
	        	++orphanServantStats.wholeDlgStats.currentExecuting;
	        	// Updates the orphan time integral with the new count.
	        	noteOrphanExec(System.currentTimeMillis(), orphanStats);
	        }    			
		}
		
		// Exit trace.
		if ( tc.isEntryEnabled() )
			 Tr.exit( tc, "countOrphanInitMsg" );
	}

	/**
	 * Records the end of a dialog-starting message. Adds wait, service, response and their squares
	 * into the subflow's message stats, and counts the message as serviced, above goal when
	 * needed, and departed.
	 */
	public void countDlgInitMsgEnd(PluginQueueable pq, SipServletMessageExt scpQueueableData, boolean handledLocally) 
	{
		// Entry trace.
		if ( tc.isEntryEnabled() )
    		Tr.entry( tc, "countDlgInitMsgEnd" );
		
		// The lookup is keyed by pq's gateway id.
		ServerStats ss = (ServerStats)serverStats.get(pq.getRqmID());

		// Same per-gateway lock.
		synchronized(ss){
			// The subflow's index in the parallel lists.
			int index = ss.slow.subclasses.indexOf(pq.getSubflowID());
			// The subflow's grade stats.
			MyServerGradeStats sgs = (MyServerGradeStats) ((ServerServantStats)ss.servantStats.get(0)).subStats.get(index);
			
			// One time reading for the whole update.
			long nowTime = System.currentTimeMillis();
			// The service time is measured from arrival and capped at Integer.MAX_VALUE before the
			// cast, so a very long interval does not wrap to a negative int.
			int serviceTime = (int) Math.min(nowTime - pq.getStartTime(), Integer.MAX_VALUE);
			// Stored on pq.
			pq.setServiceTime(serviceTime);
			// The wait time comes from the header.
			long waitTime = pq.getWaitTime();
			// Adds to the total wait.
			sgs.msgStats.waittm += waitTime;
			// The message is above goal when wait plus service exceeds the target; for example
			// wait 40 and service 70 against a target of 100 gives 110 > 100.
			if((waitTime + serviceTime) > pq.getTargetRspTime())
				++sgs.msgStats.abvgoal;
			
			// Keeps the largest service time seen since the last roll.
			if (sgs.msgStats.max1servicetm < serviceTime)
				sgs.msgStats.max1servicetm = serviceTime;
			
			// Read from the header.
			long proc1tm = pq.getProc1tm();
			// Adds the square of proc1tm, while proc2tm below adds the plain value.
			sgs.msgStats.proc1tm += proc1tm*proc1tm;
			// Adds the time from arrival to start of execution.
			sgs.msgStats.proc2tm += pq.getProc2tm();
			// Running sums and sums of squares allow the mean and variance to be derived later.
			sgs.msgStats.servicetm += serviceTime;
			// The cast to long before multiplying keeps the square of a large int service time
			// from overflowing.
			sgs.msgStats.servicetm2 += (long) serviceTime * serviceTime;

			// The response time is wait plus service.
			long respTm = serviceTime + waitTime;
			// Sum of response times.
			sgs.msgStats.resptm += respTm;
			// Sum of squared response times.
			sgs.msgStats.resptm2 += respTm * respTm;
			
			// One more message serviced.
			++sgs.msgStats.serviced;
			
			// The counter is lowered before noteExec, so the interval that just ended is weighted
			// with the older, higher level.
			--sgs.msgStats.currentExecuting;
			// Updates the message time integral.
			noteExec(nowTime, sgs, true);
			
			// Counts one message departure.
			++sgs.msgStats.departs;
		}
		// Exit trace.
		if ( tc.isEntryEnabled() )
			 Tr.exit( tc, "countDlgInitMsgEnd" );
	}

	/**
	 * Same accounting as countDlgInitMsgEnd, for a message inside an existing dialog.
	 */
	public void countDlgContMsgEnd(PluginQueueable pq, SipServletMessageExt scpQueueableData, boolean handledLocally) 
	{
		// Entry trace.
		if ( tc.isEntryEnabled() )
				 Tr.entry( tc, "countDlgContMsgEnd" );
		
		// The lookup is keyed by pq's gateway id.
		ServerStats ss = (ServerStats)serverStats.get(pq.getRqmID());

		// Same per-gateway lock.
		synchronized(ss){
			// The single servant entry.
			ServerServantStats sss = (ServerServantStats) ss.servantStats.get(0);
			
			// The subflow's index in the parallel lists.
			int index = ss.slow.subclasses.indexOf(pq.getSubflowID());
			// The subflow's grade stats.
			MyServerGradeStats sgs = (MyServerGradeStats) sss.subStats.get(index);

			// One time reading for the whole update.
			long nowTime = System.currentTimeMillis();
			// Capped at Integer.MAX_VALUE as in the init variant.
			int serviceTime = (int) Math.min(nowTime - pq.getStartTime(), Integer.MAX_VALUE);
			// Stored on pq.
			pq.setServiceTime(serviceTime);
			// The wait time comes from the header.
			long waitTime = pq.getWaitTime();
			// Adds to the total wait.
			sgs.msgStats.waittm += waitTime;
			// Compared against the wrapper's target response time.
			if((waitTime + serviceTime) > pq.getTargetRspTime())
				++sgs.msgStats.abvgoal;
			
			// Keeps the largest service time.
			if (sgs.msgStats.max1servicetm < serviceTime)
				sgs.msgStats.max1servicetm = serviceTime;
			
			// Read from the header.
			long proc1tm = pq.getProc1tm();
			// Sum of squares, as in the init variant.
			sgs.msgStats.proc1tm += proc1tm*proc1tm;
			// Adds the time from arrival to start of execution.
			sgs.msgStats.proc2tm += pq.getProc2tm();
			// Sum of service times.
			sgs.msgStats.servicetm += serviceTime;
			// Sum of squared service times.
			sgs.msgStats.servicetm2 += (long) serviceTime * serviceTime;

			// The response time is wait plus service.
			long respTm = serviceTime + waitTime;
			// Sum of response times.
			sgs.msgStats.resptm += respTm;
			// Sum of squared response times.
			sgs.msgStats.resptm2 += respTm * respTm;
			
			// One more message serviced.
			++sgs.msgStats.serviced;
			
			// Lowered before noteExec, as in the init variant.
			--sgs.msgStats.currentExecuting;
			// Updates the message time integral.
			noteExec(nowTime, sgs, true);
			
			// Counts one message departure.
			++sgs.msgStats.departs;
		}

		// Exit trace.
		if ( tc.isEntryEnabled() )
			 Tr.exit( tc, "countDlgContMsgEnd" );
	}

	/**
	 * Adds one orphan message's times to the FinalResponseStats of its (gateway, class) pair. The
	 * goal is the deltaMsct argument, and an unregistered pair is ignored.
	 */
	public void countOrphanMsgEnd(PluginQueueable pq, SipServletMessageExt scpQueueableData, String remoteGatewayName, String subflowClass, float deltaMsct, boolean handledLocally) 
	{
		// Entry trace.
		if ( tc.isEntryEnabled() )
				 Tr.entry( tc, "countOrphanMsgEnd" );	
	
		// Requires orphanStats to have been created already.
		synchronized(orphanStats){
			
			// The index also selects the pair's entry in the parallel dlgMsgStats list.
			int index = WsmmUtils.indexOf(orphanStats.slow.gateways, orphanStats.slow.classes, remoteGatewayName, subflowClass);

	        // An unregistered pair is ignored.
	        if (index >= 0){
	        	// The pair's response stats.
	        	FinalResponseStats sfrsj = (FinalResponseStats) orphanServantStats.dlgMsgStats.get(index);
	        	
				// One time reading for the update.
				long nowTime = System.currentTimeMillis();
				// Capped at Integer.MAX_VALUE before the int cast.
				int serviceTime = (int) Math.min(nowTime - pq.getStartTime(), Integer.MAX_VALUE);
				// Stored on pq.
				pq.setServiceTime(serviceTime);
				
				// Keeps the largest service time.
				if (sfrsj.max1servicetm < serviceTime)
					sfrsj.max1servicetm = serviceTime;
				
				// Read from the header.
				long proc1tm = pq.getProc1tm();
				
				// The wait time comes from the header.
				long waitTime = pq.getWaitTime();
				// Adds to the total wait.
				sfrsj.waittm += waitTime;
				// Above goal when wait plus service exceeds deltaMsct.
				if((waitTime + serviceTime) > deltaMsct)
					++sfrsj.abvgoal;
				
				// Sum of squared proc1tm values.
				sfrsj.proc1tm += proc1tm*proc1tm;
				// Sum of service times.
				sfrsj.servicetm += serviceTime;
				// The cast to long avoids int overflow of the square.
				sfrsj.servicetm2 += (long) serviceTime * serviceTime;

				// The response time is wait plus service.
				long respTm = serviceTime + waitTime;
				// Sum of response times.
				sfrsj.resptm += respTm;
				// Sum of squared response times.
				sfrsj.resptm2 += respTm * respTm;
				
				// One more orphan message serviced.
				++sfrsj.serviced;				
	        }
		}// end of orphanStats
		
		// Exit trace.
		if ( tc.isEntryEnabled() )
			 Tr.exit( tc, "countOrphanMsgEnd" );
		
	}

	/**
	 * Closes a normal dialog. Registers its class on first sight, lowers the subflow's dialog
	 * executing count and adds the dialog's service time. It then merges the per-gateway,
	 * per-class response stats kept on the aux object into the class's list for this gateway
	 * entry.
	 */
	public void dialogEnd(DialogAuxImpl auxObj, String gwIdJ, String classNameI, String subClassNameK) 
	{
		// Entry trace.
		if ( tc.isEntryEnabled() )
			 Tr.entry( tc, "dialogEnd" );

		// The lookup is keyed by the gwIdJ argument.
		ServerStats ss = (ServerStats)serverStats.get(gwIdJ);
		
		// Same per-gateway lock.
		synchronized(ss){
			ServerServantStats sss = (ServerServantStats) ss.servantStats.get(0);
			// A new class is appended to classes, and an empty list is added at the same index to
			// countedClasses, dlgMsgStats and countedGateways, so i indexes all four.
			int i = ss.slow.classes.indexOf(classNameI);
			if (i == -1){
				// Registers the new class.
				ss.slow.classes.add(classNameI);	
				// The index of the class just appended.
				i = ss.slow.classes.indexOf(classNameI);
				
				// Empty class-name list for the new class.
				ArrayList alj = new ArrayList();
				// Inserted at index i.
				ss.slow.countedClasses.add(i,alj);
	        	
				// Empty response stats list for the new class.
				ArrayList sbDlgSts = new ArrayList();
				// Inserted at index i.
				sss.dlgMsgStats.add(i, sbDlgSts);
				
				// Empty gateway-name list for the new class.
				ArrayList gwNmVI = new ArrayList();
				// Inserted at index i.
				ss.slow.countedGateways.add(i,gwNmVI);
	        }
	        
			// Requires the subflow to have been registered by wrap; j indexes its grade stats.
			int j = ss.slow.subclasses.indexOf(subClassNameK);	       
	    
			// The subflow's grade stats.
			MyServerGradeStats sgs = (MyServerGradeStats) sss.subStats.get(j);
	        
			// Lowered before noteExec, so the interval that just ended uses the older dialog
			// count.
			--sgs.wholeDlgStats.currentExecuting;
			// The false argument updates the dialog time integral.
			noteExec(System.currentTimeMillis(), sgs, false);
	        
			// Update stats specific to the dialogs execution period
			int serviceTime = auxObj.getServiceTime();
	        // Keeps the largest dialog service time.
	        if (sgs.wholeDlgStats.max1servicetm < serviceTime)
	        	sgs.wholeDlgStats.max1servicetm = serviceTime;
	        // One more dialog serviced.
	        ++sgs.wholeDlgStats.serviced;
	        // Sum of dialog service times.
	        sgs.wholeDlgStats.servicetm += serviceTime;
	        // The cast to long avoids int overflow of the square.
	        sgs.wholeDlgStats.servicetm2 += (long) serviceTime * serviceTime;
	        
	        // Each key is a gateway name; each value is a table from class name to
	        // FinalResponseStats.
	        Enumeration gwEnum = auxObj.getGwMsgStats().keys();           
	        //merge the gwMsgStats Hashtable into the class message stats
	        
	        ArrayList classNameVectorIj = (ArrayList) ss.slow.countedClasses.get(i);
	        // The gateway-name list for the same class.
	        ArrayList gwNameVectorIj = (ArrayList) ss.slow.countedGateways.get(i);
	        // Lists of unequal length stop the merge. The dialog-wide updates above are already
	        // applied.
	        if (classNameVectorIj.size() != gwNameVectorIj.size()){
				// Debug trace for the mismatch.
				if ( tc.isDebugEnabled() )
					Tr.debug( tc, "classNameVectorIj.size() != gwNameVectorIj.size()===" );
			  	// Returns before any merge.
			  	return;
	        }
			
	        // Goes over each gateway on the aux object.
	        while(gwEnum.hasMoreElements()){
	        	// The gateway name.
	        	String gwName = (String)gwEnum.nextElement();
				// Debug trace.
				if ( tc.isDebugEnabled() )
					Tr.debug( tc, "gwName====="+gwName );
	        	// That gateway's table of class stats.
	        	Hashtable classMsgStatsHashIj = (Hashtable) auxObj.getGwMsgStats().get(gwName);
	        	
	        	// The class names for that gateway.
	        	Enumeration classNames = classMsgStatsHashIj.keys();
				// Debug trace.
				if ( tc.isDebugEnabled() )
					Tr.debug( tc, "classNamessss====="+classNames.toString()+"--SIZE---"+classMsgStatsHashIj.size());
	        	// Goes over each class name.
	        	while(classNames.hasMoreElements()){
	        		// The class name.
	        		String name = (String)classNames.nextElement();
					// Debug trace.
					if ( tc.isDebugEnabled() )
						Tr.debug( tc, "className====="+name );
	        		// The aux object's stats for this gateway and class.
	        		FinalResponseStats sfrsj = (FinalResponseStats) classMsgStatsHashIj.get(name);
	        		
	        		// Set by the lookup below.
	        		int elementIndex = 0;
	        		
	        		// Finds the position where both the gateway name and the class name match.
	        		elementIndex = WsmmUtils.indexOf(gwNameVectorIj, classNameVectorIj, gwName, name);
	        		// -1 means the pair is new.
	        		boolean found = elementIndex != -1? true: false;
	        			
	        		// A new pair is appended to both name lists, and the aux object's own
	        		// FinalResponseStats instance is appended to the class's stats list, all at
	        		// the same position.
	        		if (found == false){
						// Debug trace.
						if ( tc.isDebugEnabled() )
							Tr.debug( tc, "notFind=====" );

	        			// Appended at the new position.
	        			classNameVectorIj.add(name);
	        			// Appended at the same position.
	        			gwNameVectorIj.add(gwName);
	        			
	        			// The class's stats list.
	        			ArrayList classStats = (ArrayList) sss.dlgMsgStats.get(i);
	        			// Stores the object itself, not its values.
	        			classStats.add(sfrsj);
	        			// Skips the summing below.
	        			continue;
	        		}
					// Debug trace.
					if ( tc.isDebugEnabled() )
						Tr.debug( tc, "Find====="+ elementIndex);
					// Debug trace.
					if ( tc.isDebugEnabled() )
						Tr.debug( tc, "gw==="+gwNameVectorIj.get(elementIndex)+";;;class===="+classNameVectorIj.get(elementIndex) );
	        		
	        		// An existing pair receives the dialog's sums added field by field; the
	        		// maximum is kept instead of summed.
	        		FinalResponseStats frsj = (FinalResponseStats) ((ArrayList)sss.dlgMsgStats.get(i)).get(elementIndex);
	        		// Adds the above-goal counts.
	        		frsj.abvgoal += sfrsj.abvgoal;
	        		// Keeps the larger maximum.
	        		if (frsj.max1servicetm < sfrsj.max1servicetm)
	        			frsj.max1servicetm = sfrsj.max1servicetm;
	        		// Adds the sums.
	        		frsj.proc1tm += sfrsj.proc1tm;
	        		// Adds the sums.
	        		frsj.resptm += sfrsj.resptm;
	        		// Adds the sums.
	        		frsj.resptm2 += sfrsj.resptm2;
	        		// Adds the counts.
	        		frsj.serviced += sfrsj.serviced;
	        		// Adds the sums.
	        		frsj.servicetm += sfrsj.servicetm;
	        		// Adds the sums.
	        		frsj.servicetm2 += sfrsj.servicetm2;
	        		// Adds the sums.
	        		frsj.waittm += sfrsj.waittm;
	        		
	        	}
	        } //end of gwEnum	
		}// end of ss sync

		// Exit trace.
		if ( tc.isEntryEnabled() )
			 Tr.exit( tc, "dialogEnd" );
	}

	/**
	 * Performs the same updates as dialogEnd, without the per-pair debug tracing.
	 */
	public void fakeDialogEnd(DialogAuxImpl auxObj, String gwIdJ, String classNameI, String subClassNameK) 
	{
		// Entry trace.
		if ( tc.isEntryEnabled() )
			 Tr.entry( tc, "fakeDialogEnd" );

		// The lookup is keyed by gwIdJ.
		ServerStats ss = (ServerStats)serverStats.get(gwIdJ);
		
		// Same per-gateway lock.
		synchronized(ss){
			// The single servant entry.
			ServerServantStats sss = (ServerServantStats) ss.servantStats.get(0);
			// Index i is shared by the four parallel per-class lists.
			int i = ss.slow.classes.indexOf(classNameI);
			if (i == -1){
				// Registers the new class.
				ss.slow.classes.add(classNameI);	
				// The index of the class just appended.
				i = ss.slow.classes.indexOf(classNameI);
				
				// Empty class-name list for the new class.
				ArrayList alj = new ArrayList();
				// Inserted at index i.
				ss.slow.countedClasses.add(i,alj);
	        	
				// Empty response stats list for the new class.
				ArrayList sbDlgSts = new ArrayList();
				// Inserted at index i.
				sss.dlgMsgStats.add(i, sbDlgSts);
				
				// Empty gateway-name list for the new class.
				ArrayList gwNmVI = new ArrayList();
				// Inserted at index i.
				ss.slow.countedGateways.add(i,gwNmVI);
	        }
	        
			// Requires the subflow to have been registered by wrap.
			int j = ss.slow.subclasses.indexOf(subClassNameK);	       
	    
			// The subflow's grade stats.
			MyServerGradeStats sgs = (MyServerGradeStats) sss.subStats.get(j);
	        
			// Lowered before noteExec.
			--sgs.wholeDlgStats.currentExecuting;
			// Updates the dialog time integral.
			noteExec(System.currentTimeMillis(), sgs, false);
	        
			// Update stats specific to the dialogs execution period
			int serviceTime = auxObj.getServiceTime();
	        // Keeps the largest dialog service time.
	        if (sgs.wholeDlgStats.max1servicetm < serviceTime)
	        	sgs.wholeDlgStats.max1servicetm = serviceTime;
	        // One more dialog serviced.
	        ++sgs.wholeDlgStats.serviced;
	        // Sum of dialog service times.
	        sgs.wholeDlgStats.servicetm += serviceTime;
	        // Sum of squares computed in long.
	        sgs.wholeDlgStats.servicetm2 += (long) serviceTime * serviceTime;
	        
	        // Each key is a gateway name.
	        Enumeration gwEnum = auxObj.getGwMsgStats().keys();           
	        //merge the gwMsgStats Hashtable into the class message stats
	        
	        ArrayList classNameVectorIj = (ArrayList) ss.slow.countedClasses.get(i);
	        // The gateway-name list for class i.
	        ArrayList gwNameVectorIj = (ArrayList) ss.slow.countedGateways.get(i);
	        // Unequal lengths stop the merge after the dialog-wide updates.
	        if (classNameVectorIj.size() != gwNameVectorIj.size()){
				// Debug trace for the mismatch.
				if ( tc.isDebugEnabled() )
					Tr.debug( tc, "classNameVectorIj.size() != gwNameVectorIj.size()=====" );
			  	// Returns before any merge.
			  	return;
	        }
			
	        // Goes over each gateway on the aux object.
	        while(gwEnum.hasMoreElements()){
	        	// The gateway name.
	        	String gwName = (String)gwEnum.nextElement();
	        	// That gateway's table of class stats.
	        	Hashtable classMsgStatsHashIj = (Hashtable) auxObj.getGwMsgStats().get(gwName);
	        	
	        	// The class names for that gateway.
	        	Enumeration classNames = classMsgStatsHashIj.keys();
	        	// Goes over each class name.
	        	while(classNames.hasMoreElements()){
	        		// The class name.
	        		String name = (String)classNames.nextElement();
	        		// The aux object's stats for this pair.
	        		FinalResponseStats sfrsj = (FinalResponseStats) classMsgStatsHashIj.get(name);
	        		
	        		// Set by the lookup below.
	        		int elementIndex = 0;
	        		
	        		// Finds the matching gateway and class position.
	        		elementIndex = WsmmUtils.indexOf(gwNameVectorIj, classNameVectorIj, gwName, name);
	        		// -1 means the pair is new.
	        		boolean found = elementIndex != -1? true: false;
	        		
	        		
	        		
	        		// A new pair stores the aux object's stats instance at a new position in all
	        		// three lists.
	        		if (found == false){

	        			// Appended at the new position.
	        			classNameVectorIj.add(name);
	        			// Appended at the same position.
	        			gwNameVectorIj.add(gwName);
			        	// The class's stats list.
			        	ArrayList classStats = (ArrayList) sss.dlgMsgStats.get(i);
			        	// Stores the object itself.
			        	classStats.add(sfrsj);
			        	// Skips the summing below.
			        	continue;
	        		}
	        		// The stored stats for an existing pair.
	        		FinalResponseStats frsj = (FinalResponseStats) ((ArrayList)sss.dlgMsgStats.get(i)).get(elementIndex);

					// The merge is field by field, as in dialogEnd.
					frsj.abvgoal += sfrsj.abvgoal;

	        		// Keeps the larger maximum.
	        		if (frsj.max1servicetm < sfrsj.max1servicetm)
	        			frsj.max1servicetm = sfrsj.max1servicetm;
	        		// Adds the sums.
	        		frsj.proc1tm += sfrsj.proc1tm;
	        		// Adds the sums.
	        		frsj.resptm += sfrsj.resptm;
	        		// Adds the sums.
	        		frsj.resptm2 += sfrsj.resptm2;
	        		// Adds the counts.
	        		frsj.serviced += sfrsj.serviced;
	        		// Adds the sums.
	        		frsj.servicetm += sfrsj.servicetm;
	        		// Adds the sums.
	        		frsj.servicetm2 += sfrsj.servicetm2;
	        		// Adds the sums.
	        		frsj.waittm += sfrsj.waittm;
	        		
	        	}
	        }
		}// end of ss sync
		
		// Exit trace.
		if ( tc.isEntryEnabled() )
			 Tr.exit( tc, "fakeDialogEnd" );
	}

	/**
	 * Closes an orphan dialog. The update is made only while the orphan executing count is above
	 * zero, so a dialog that countOrphanInitMsg never counted cannot push the count negative.
	 */
	public void orphanDialogEnd(DialogAuxImpl closeObj, String gwIdJ, String classNameI, String subClassNameK) 
	{
		// Entry trace.
		if ( tc.isEntryEnabled() )
			 Tr.entry( tc, "orphanDialogEnd" );

		// Requires orphanStats to exist.
		synchronized(orphanStats){		
			// Guards the count against going negative.
			if(orphanServantStats.wholeDlgStats.currentExecuting > 0){ // This dialog has been counted!
		        // Lowered before noteOrphanExec, so the interval that just ended uses the older
		        // count.
		        --orphanServantStats.wholeDlgStats.currentExecuting;
		        // One time reading for the integral and lastOrphanDlgChgTm.
		        long now = System.currentTimeMillis();
		        // Updates the orphan time integral.
		        noteOrphanExec(now, orphanStats); // handle the interval's number accruals
		    
				// Records when the orphan dialog count last changed.
				lastOrphanDlgChgTm = now;
				
				// The dialog's service time comes from its aux object.
				int serviceTime = closeObj.getServiceTime();
		        // Keeps the largest orphan dialog service time.
		        if (orphanServantStats.wholeDlgStats.max1servicetm < serviceTime)
		        	orphanServantStats.wholeDlgStats.max1servicetm = serviceTime;
		        // One more orphan dialog serviced.
		        ++orphanServantStats.wholeDlgStats.serviced;
		        // Sum of service times.
		        orphanServantStats.wholeDlgStats.servicetm += serviceTime;
		        // Sum of squares computed in long.
		        orphanServantStats.wholeDlgStats.servicetm2 += (long) serviceTime * serviceTime;
		        		        
		        // Counts one orphan dialog departure.
		        ++orphanServantStats.wholeDlgStats.departs;
		        

			}//end if
			
		}//end sync orphanStats
		
		// Exit trace.
		if ( tc.isEntryEnabled() )
			 Tr.exit( tc, "orphanDialogEnd" );
	}

	/**
	 * Creates the orphan record in advance, so the orphan count callbacks have a lock object and
	 * lists to use.
	 */
	public void noteOrphanDialog() 
	{
		// Entry trace.
		if ( tc.isEntryEnabled() )
			 Tr.entry( tc, "noteOrphanDialog" );
		
		// Uses the same instance lock and the same steps as the orphan branch of wrap.
		synchronized(this){
			// Only builds the record when none exists.
			if(orphanStats == null){
				// Builds the orphan record.
				orphanStats = new MyServerOrphanStats();
				// Its single servant stats entry.
				orphanServantStats = new ServerServantOrphanStats();
				
				// The slow part holds the servant name and the parallel lists.
				orphanStats.slow = new ServerOrphanStatsSlow();
				// The only servant name listed is this server.
				orphanStats.slow.servantNames = new ArrayList(1);
				// Adds this server's name.
				orphanStats.slow.servantNames.add(serverName );
				// Classes run parallel to gateways.
				orphanStats.slow.classes = new ArrayList();
				// Gateways run parallel to classes.
				orphanStats.slow.gateways = new ArrayList();

				// One servant entry only.
				orphanStats.servantStats = new ArrayList(1);
				// Shared with the orphanServantStats field.
				orphanStats.servantStats.add(orphanServantStats);
				// Response stats in pair order.
				orphanServantStats.dlgMsgStats = new ArrayList();
				// Dialog-wide counters for orphan dialogs.
				orphanServantStats.wholeDlgStats = new ServerItemStats();					
			}
		}
		// Exit trace.
		if ( tc.isEntryEnabled() )
			 Tr.exit( tc, "noteOrphanDialog" );
	}
	
	/**
	 * Reads pheader from start up to end as a decimal number without checking characters; each one
	 * adds its offset from '0'. For "407", 0*10+4 = 4, then 4*10+0 = 40, then 40*10+7 = 407. An
	 * empty range gives 0.
	 */
	private long parseStr2long(String pheader, int start, int end){
		// Starts at 0, the result for an empty range.
		long result = 0;
		// Reads left to right.
		for(int i = start; i < end; i++){
			// Shifts one decimal place and adds the next digit.
			result =  result * 10 + (pheader.charAt(i) - '0'); 
		}
		// Returns the parsed value.
		return result;
	}
	
	/**
	 * Keeps a time-weighted integral of the executing count: the count held since the last change
	 * is multiplied by the elapsed milliseconds and added. Callers must change currentExecuting
	 * just before calling. For example, if the level was 2 for 500 ms, executingInt grows by 1000.
	 */
	private void noteExec(long nowTime, MyServerGradeStats sgs, boolean msgStart){
		// true selects message stats, false selects whole-dialog stats.
		if (msgStart){
			// Adds the previous level times the elapsed time.
			sgs.msgStats.executingInt += sgs.lastMsgExec * (nowTime - sgs.lastMsgCountChgTime);
			// The new level from now on.
			sgs.lastMsgExec = sgs.msgStats.currentExecuting;
			// The time of this change.
			sgs.lastMsgCountChgTime = nowTime;
		}
		else{
			// Same integral for the dialog count.
			sgs.wholeDlgStats.executingInt += sgs.lastDlgExec * ( nowTime -sgs.lastDlgCountChgTime );
			// The new dialog level.
			sgs.lastDlgExec = sgs.wholeDlgStats.currentExecuting;
			// The time of this change.
			sgs.lastDlgCountChgTime = nowTime;
		}
	}
	
	/**
	 * The same integral as noteExec, for the orphan dialog count. It always updates the
	 * orphanServantStats field regardless of the record passed in.
	 */
	private void noteOrphanExec(long nowTime, MyServerOrphanStats orphanStats){
		// Adds the previous level times the elapsed time.
		orphanServantStats.wholeDlgStats.executingInt += orphanStats.lastDlgExec * (nowTime - orphanStats.lastDlgCountChgTime);
		// The new level from now on.
		orphanStats.lastDlgExec = orphanServantStats.wholeDlgStats.currentExecuting;
		// The time of this change.
		orphanStats.lastDlgCountChgTime = nowTime;
	}
	

	/**
	 * Computes the server stats for a gateway and sends them.
	 * @param gwId
	 * @param qStats
	 */
    private void consumeStats(String gwId, QStats qStats){
        // Entry trace.
        if ( tc.isEntryEnabled() ) {
    		Tr.entry( tc, "consumeStats" );
    	}
    	// Builds a snapshot from QStats instead of from a trigger.
    	ServerStats ss = computeServerStats(gwId, qStats);
    	
    	// The sender is read without a lock and is used without a null check, so it depends on
    	// wrap having registered one for gwId.
    	ServerStatsSender sender = (ServerStatsSender) this.senders.get(gwId);
    	
    	// No snapshot means nothing to send.
    	if(ss == null){
    		// Debug trace.
    		if(tc.isDebugEnabled())
    			Tr.debug(tc, "ServerStats has not been constructed!");
    		// Returns before sending.
    		return;
    	}
 
    	// Sends the snapshot.
    	sender.sendStats(ss);
    	// Debug trace of the sent stats.
    	if(tc.isDebugEnabled()){
    		// Logs the whole snapshot.
    		Tr.debug( tc, "ServerStats : "+ss.toString() );
    	}
        // Exit trace.
        if ( tc.isEntryEnabled() ) {
    		// Exit trace.
    		Tr.exit( tc, "consumeStats" );
    	}
    }
    
    /**
     * Compute the serverstats.
     * @param gwId
     * @param qStats
     * @return
     */
    private ServerStats computeServerStats(String gwId, QStats qStats)
    {
        // Entry trace.
        if ( tc.isEntryEnabled() ) {
    		Tr.entry( tc, "computeServerStats" );
    	}
    	// Same lookup as computeServerStatsFromSST.
    	MyServerStats ss = (MyServerStats) serverStats.get(gwId);
    	// A null entry means wrap has not seen this gateway.
    	if (ss == null){
    		// Debug trace.
    		if(tc.isDebugEnabled())
    			Tr.debug(tc, "ServerStats cannot be gotten from serverStats");
    		// Nothing to send.
    		return null;
    	}
    		
    	// Compared in milliseconds without scaling.
    	long sswt = config.getServerStatsWaitTime();
    	/*
    	 * We are sending these stats right now
    	 * Reconstruct what is necessary for output stats
    	 * There is some minor skew here.  We are wrapping since the skew should be
    	 * small (order of the sendQStats wait time), but this will be the duration we
    	 * report the output stats over.
    	 */
    	long msNow = System.currentTimeMillis();
    	
    	// Stays null if the clone fails.
    	ServerStats ssFull = null;
	    // Same per-gateway lock.
	    synchronized (ss) {
	        /*
	         * Get the new stats for our output.  We may have had so few transactions
	         * that we don't care to send them.  We rely on the newMsg flag to do this.
	         * We reset parts of history if a sufficient amount of time has passed.
	         */
	        ServerServantStats sss = (ServerServantStats) ss.servantStats.get(0);
	        // Rolls when more than sswt ms have passed since hwm1Time and the entry has new
	        // messages.
	        boolean rollReport2 = msNow - sss.hwm1Time > sswt && 										ss.hasNewMsg;
	        // Moves the window on.
	        if (rollReport2) {
	        	// The old hwm1Time becomes hwm2Time.
	        	sss.hwm2Time = sss.hwm1Time;
	        	// The new window starts now.
	        	sss.hwm1Time = msNow;
	        }			
	        /*
	         * capture the data in its current state.
	         */
	    	try
	    	{
	    		// Snapshot taken before the max values are cleared.
	    		ssFull = (ServerStats) ss.clone();
	    	}
	    	catch (CloneNotSupportedException cnse)
	    	{
	            // A failed clone is only traced at debug level here.
	            if ( tc.isDebugEnabled() ) {
	                // Logs the clone failure.
	                Tr.debug(tc, "An CloneNotSupportedException is thrown when call ServerStats.clone()");
	            }
	    		// Returns null.
	    		return null;
	    	}
	        // This variant zeroes max1 without copying it into max2.
	        if (rollReport2) {
				/*
				 * reset the max service times
				 */
				int k, nk, jj, njj;
				// Holds each subclass grade-stats entry during the reset.
				ServerGradeStats sssgs;
				// first handle the sub class stats
				for (k = 0, nk = sss.subStats.size(); k < nk; k++) {
					// The subclass grade stats.
					sssgs = (ServerGradeStats) sss.subStats.get(k);
		
					// Message max1 restarts at 0.
					sssgs.msgStats.max1servicetm = 0;

					// Dialog max1 restarts at 0.
					sssgs.wholeDlgStats.max1servicetm = 0;
				}
				// now handle the final responses
				for (jj = 0, njj = sss.dlgMsgStats.size(); jj < njj; jj++) {
					// One list of per-pair response stats.
					ArrayList sbCfrsp = (ArrayList) sss.dlgMsgStats.get(jj);
					// Goes over each pair.
					for (k = 0, nk = sbCfrsp.size(); k < nk; k++) {
						// Holds each per-pair entry.
						FinalResponseStats frs;
						// The pair's response stats.
						frs = (FinalResponseStats) sbCfrsp.get(k);
						
						// The pair's max1 restarts at 0.
						frs.max1servicetm = 0;
					}
				}
			}
	        // Unlike the trigger variant, hasNewMsg is cleared on every call, rolled or not.
	        ss.hasNewMsg = false;
	        }
	    // Null only after a failed clone, which already returned earlier.
	    if (ssFull == null){
    		// Debug trace.
    		if(tc.isDebugEnabled())
    			Tr.debug(tc, "ServerStats cannot be gotten from serverStats");
	    	// Nothing to send.
	    	return null;
	    }
	  
    	// Debug trace of the QStats.
    	if ( tc.isDebugEnabled() ) {
    		// Logs the whole QStats.
    		Tr.debug( tc, "QStats : " + qStats.toString() );
    	}
    	((ServerServantStats) ssFull.servantStats.get(0)).endTime = msNow;
    	// The end time and identity fields are copied from the QStats.
    	ssFull.qStatsEndTime = qStats.endTime;
    	
    	// Copied from the QStats.
    	ssFull.slow.constellation = qStats.constellation;
    	// Copied from the QStats.
    	ssFull.slow.needsNomSvcTimes = qStats.needsNomSvcTimes;
    	// Copied from the QStats.
    	ssFull.slow.gwId = qStats.gwId;
    	// Copied from the QStats.
    	ssFull.slow.gwModule = qStats.gwModule;
    	// Copied from the QStats.
    	ssFull.slow.proxyCell = qStats.proxyCell;
    	// Copied from the QStats.
    	ssFull.slow.proxyId = qStats.proxyId;
    	// Copied from the QStats.
    	ssFull.slow.liveCounter = qStats.liveCounter;
    	
        // Exit trace.
        if ( tc.isEntryEnabled() ) {
    		// Exit trace.
    		Tr.exit( tc, "computeServerStats" );
    	}
    	// Returns the stamped snapshot.
    	return ssFull;
    }

    /**
     * Reads one named field from the message's private header and returns the text from two
     * characters after the name up to the next comma, or up to the header end.
     */
    private String getPrivateHeaderValue(SipServletMessageExt scpQueueableData, String headerName){
        // Entry trace.
        if  ( tc.isEntryEnabled() ) {
    		Tr.entry( tc, "getPrivateHeaderValue" );
    	}
    	
    	// Stays null when the header is absent.
    	String headerValue = null;
        // Set from the name search below.
        int beginIndex = 0;
        // Set from the comma search below.
        int endIndex = 0;
    	
    	// Reads the private header from the message.
    	String privateHeader = scpQueueableData.getHeader(SipMessageConstants.PRIVATE_HEADER_NAME);
    	
    	// A missing header returns null.
    	if(privateHeader == null)
    		return null;
    	
    	// The index of the first occurrence of headerName anywhere in the header.
    	beginIndex = privateHeader.indexOf(headerName);    		
    	// The next comma after the name.
    	endIndex = privateHeader.indexOf(",", beginIndex);
    	// No later comma, or a comma at position 0, means the value runs to the header end.
    	if(endIndex <= 0)
    		endIndex = privateHeader.length();

    	// The value begins two characters after where the name starts.
    	headerValue = privateHeader.substring(beginIndex + 2, endIndex);
    	// Debug trace.
    	if(tc.isDebugEnabled()){
    		// Logs the header length.
    		Tr.debug(tc,"length = " + privateHeader.length());
    		// Logs the indexes and the value.
    		Tr.debug(tc,"begin Index = " + beginIndex + "; end index = "+ endIndex + "; "+headerName+ "headerValue = " + headerValue);
    	}
    	// Exit trace.
    	if ( tc.isEntryEnabled() ) {
    		Tr.exit( tc, "getPrivateHeaderValue" );
    	}
    	// Returns the value.
    	return headerValue;
    }
    
    /**
     * Same extraction as the message overload, applied to a header string that is already at hand.
     */
    private String getPrivateHeaderValue(String privateHeader, String headerName)
    {
    	// Entry trace.
    	if ( tc.isEntryEnabled() ) 
    	{
    		Tr.entry( tc, "getPrivateHeaderValue" );
    	}
    	
    	// Stays null when the header is null.
    	String headerValue = null;
    	
    	// A null header returns null.
    	if(privateHeader == null)
    	{
    		return null;
    	}
    	
    	// The index of the first occurrence of headerName.
    	int beginIndex = privateHeader.indexOf(headerName);   		
    	// The next comma after the name.
    	int endIndex = privateHeader.indexOf(",", beginIndex);
    	
    	// No later comma means the value runs to the header end.
    	if(endIndex <= 0)
    		endIndex = privateHeader.length();

    	// The value begins two characters after where the name starts.
    	headerValue = privateHeader.substring(beginIndex + 2, endIndex);
    	// Debug trace.
    	if(tc.isDebugEnabled())
    	{
    		// Logs the header length.
    		Tr.debug(tc,"length = " + privateHeader.length());
    		// Logs the indexes and the value.
    		Tr.debug(tc,"begin Index = " + beginIndex + "; end index = "+ endIndex + "; "+headerName+ "headerValue = " + headerValue);
    	}
    	
    	// Exit trace.
    	if ( tc.isEntryEnabled() ) 
    	{
    		// Exit trace.
    		Tr.exit( tc, "getPrivateHeaderValue" );
    	}
    	// Returns the value.
    	return headerValue;
    }
}
