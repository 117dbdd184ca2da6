/*
 * Wraps a queued SIP message task so that workload-management accounting surrounds its run. The
 * constructor parses the wait time, request, flow and subflow IDs and target response time from
 * the message's private header. run() then strips that header, finds or creates the dialog's
 * DialogAuxImpl through the SipDialogContext, reports the start to the QueueableTransformerImpl,
 * runs the inner Queueable and reports the end to the transformer and the dialog. Orphan and
 * regular messages take separate accounting paths, and each path splits on whether a dialog is
 * possible. Queue index and priority come from the inner task.
 */
package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.sip.container.servlets.ext.SipServletMessageExt;
import com.ibm.ws.sip.container.util.Queueable;
import com.ibm.ws.sip.container.util.wlm.SipDialogContext;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.common.WsmmUtils;
import com.ibm.wsspi.trace.TrContext;
import com.ibm.wsspi.trace.TrRecordState;

public class PluginQueueable implements Queueable {

	private TraceComponent tc 				 = Tr.register(PluginQueueable.class, "ARFM",
		"com.ibm.ws.sip.container.util.wlm.nls.Messages"); 
	private final WsmmAdapter adapter;
    /**
     * The wrapped task that does the real message work; run() calls it once on each of its paths,
     * and queue placement and priority are taken from it.
     */
    private Queueable inner 				 = null;
    private SipDialogContext dialogContext   = null;
    private SipServletMessageExt sipMsg 	 = null;
    private QueueableTransformerImpl transformer = null;
    /**
     * Set by run() to the dialog's existing aux, a newly created one, or a fresh single-message
     * one for orphans that cannot have a dialog; it stays null before run(), when the lookup
     * yields null or fails, and for regular messages that cannot have a dialog.
     */
    private DialogAuxImpl dialogAux 		 = null;
    /**
     * Wall-clock milliseconds when the first constructor ran, or the value handed to the second
     * constructor; separate from the start time measured inside run().
     */
    private long msgStartTime   			 = 0L;    
    private long proc2tm					 = 0L;
    private long msgWaitTime				 = 0L;
    /**
     * Stays 0 unless setServiceTime is called; trace() compares this value, not the measured run
     * time, against the slow-message threshold.
     */
    private int serviceTime					 = 0;
    private long targetResponseTime			 = 0L;
    private String rqmID       				 = null;
    private String flowID					 = null;
    private String subflowID				 = null;
    private long   proc1tm					 = 0L;
    public static final Object queuableMu 	 = new Object();
    /**
     * Chooses between the orphan and the regular accounting paths in run().
     */
    private boolean isOrphan;    
    
    
    /**
     * Requires the private header to be present and to carry every key read below. The wait time
     * and target response time must be numeric, since Integer.parseInt and Long.parseLong throw
     * NumberFormatException otherwise.
     */
    public PluginQueueable(QueueableTransformerImpl transformer, SipDialogContext dialogContext,
                           Queueable inner, SipServletMessageExt sipMsg, boolean isOrphan, WsmmAdapter adapter) {
    	
        this.dialogContext = dialogContext;
        this.inner = inner;
        this.sipMsg = sipMsg;
        this.transformer = transformer;
        msgStartTime = System.currentTimeMillis();
        
        String privateHeader = sipMsg.getHeader(SipMessageConstants.PRIVATE_HEADER_NAME);
        // Parsed as an int and then widened into the long field, so a wait value beyond the int
        // range throws here.
        msgWaitTime = Integer.parseInt(getPrivateHeaderValue(privateHeader,SipMessageConstants.HEADER_WT));
        rqmID = getPrivateHeaderValue(privateHeader,SipMessageConstants.HEADER_RQMID);
        flowID = getPrivateHeaderValue(privateHeader,SipMessageConstants.HEADER_FLOWID);
        subflowID = getPrivateHeaderValue(privateHeader,SipMessageConstants.HEADER_SUBFLOWID);
        targetResponseTime = Long.parseLong(getPrivateHeaderValue(privateHeader,SipMessageConstants.HEADER_ABVGOAL));
        this.isOrphan = isOrphan;  
        this.adapter = adapter;
    }
    
    /**
     * Takes values that are already parsed and a caller-supplied start time, so neither the
     * message's private header nor the clock is consulted.
     */
    public PluginQueueable(QueueableTransformerImpl transformer, SipDialogContext dialogContext,
                           Queueable inner, SipServletMessageExt sipMsg, long msgWaitTime, String rqmID,
                           String flowID, String subflowID, long targetResponseTime, long proc1tm,
                           long msgStartTime, boolean isOrphan, WsmmAdapter adapter) {
    	
        this.dialogContext = dialogContext;
        this.inner = inner;
        this.sipMsg = sipMsg;
        this.transformer = transformer;
        this.msgStartTime = msgStartTime;
        this.msgWaitTime = msgWaitTime;
        this.rqmID = rqmID;
        this.flowID = flowID;
        this.subflowID = subflowID;
        this.targetResponseTime = targetResponseTime; 
        this.isOrphan = isOrphan;
        this.proc1tm = proc1tm;   
        this.adapter = adapter;
    }
    
    public int getQueueIndex() {
        return inner.getQueueIndex();
    }
    
    public int priority() {
        return inner.priority();
    }

    public void run() {
    	final  long startTime;
    	boolean isDlgInit;
    	boolean dlgAuxCreationFailed;

        if (tc.isEntryEnabled()){
        	Object parms[] = { this, inner, sipMsg, dialogAux };
        	Tr.entry(tc, "run", parms);
        }
        
        // startTime covers the accounting calls as well as the inner run, and the difference to
        // endTime is handed to trace().
        startTime = System.currentTimeMillis();
        
        // Removed before the inner task runs, so the message it processes no longer carries the
        // private header; the constructor has already copied the values into fields.
        sipMsg.removeHeader(SipMessageConstants.PRIVATE_HEADER_NAME);
     
        isDlgInit = false;

        // Orphan path: counting goes through the transformer's orphan methods, and the dialog aux
        // is only looked up here, never attached to the context.
        if(isOrphan == true) {
        	if(dialogContext.canHaveDialog()) {
        		try{
        			dialogAux = (DialogAuxImpl) dialogContext.getDialogAux();
        		}catch(Exception e){
        			Tr.error(tc,"PQ_DlgAuxFail",WsmmUtils.fmt(e));
        		}
        		if(dialogAux == null) {
        			// the dialog's WLM state cannot be had: run the message uncounted
        			inner.run();
        		}
        		else {
	        		// The last flag passed to countOrphanInitMsg is false only when the dialog aux
	        		// reports an orphan dialog-init message, and true otherwise.
	        		if(dialogAux.isOrphanDlgInitMsg())
	        			transformer.countOrphanInitMsg(this, sipMsg,rqmID,flowID, false, false);
	        		else transformer.countOrphanInitMsg(this, sipMsg,rqmID,flowID, false, true);
	        		// Raised before the try and lowered in its finally, so the running count stays
	        		// balanced even when inner.run() or the end accounting throws.
	        		dialogAux.increaseRunningQueueable();
		            try {
		            	inner.run();
		            	transformer.countOrphanMsgEnd(this, sipMsg,rqmID,flowID,targetResponseTime,true);
		        		// Checked only after this message's end has been counted, so a dialog that
		        		// this message closes is ended with its accounting complete.
		        		if(dialogAux.isDialogEnd())
		        			dialogAux.end();
		            }
		            finally {
		                dialogAux.decreaseRunningQueueable();
		            }
        		}
        	}
        	else{
        		// No dialog possible: account the message as a one-message orphan dialog
        		dialogAux = new DialogAuxImpl(true, adapter);
        		transformer.countOrphanInitMsg(this, sipMsg,rqmID,flowID, false, true);
	            inner.run();
	            transformer.countOrphanMsgEnd(this,sipMsg,rqmID,flowID,targetResponseTime,true);
        		// The throwaway aux is marked done and ended at once, since no later message can
        		// belong to it.
        		dialogAux.done();
	            dialogAux.end();
        	}
        }
        else{
	        // Regular path: the first message of a dialog finds no aux, then creates one and
	        // attaches it to the context, and later messages reuse it.
	        if (dialogContext.canHaveDialog()) {
	            dlgAuxCreationFailed = false;
	
	            try{
	            	dialogAux = (DialogAuxImpl) dialogContext.getDialogAux();
		            
		            if(dialogAux == null)  {
		            	// isDlgInit selects the end methods called after the inner task: the
		            	// init-end pair for the message that created the aux, and the
		            	// continuation-end pair otherwise.
		            	isDlgInit = true;
		            	dialogAux = new DialogAuxImpl(transformer);
		            	dialogContext.setDialogAux(dialogAux);
		            	transformer.countDlgInitMsg(this, sipMsg,true);		            
		            }
		            else {
		            	transformer.countDlgContMsg(this, sipMsg,true);
		            }
		            // This is the last step in the try, so if an earlier step throws, the count is
		            // never raised and the finally below must not lower it; dlgAuxCreationFailed
		            // carries that decision.
		            dialogAux.increaseRunningQueueable();
	            }
	            catch(Exception e){
	            	// On failure the message still runs, but all end accounting and the decrement
	            	// are skipped.
	            	dlgAuxCreationFailed = true;
	            	Tr.error(tc,"PQ_DlgAuxFail",new Object[]{"{SipDialogContext=" + dialogContext + ", DialogAuxImpl=" + dialogAux + "}",WsmmUtils.fmt(e)});
	            }
	
	            
	            try {
	                inner.run();
	                if (!dlgAuxCreationFailed) {        	            	
	                    if (isDlgInit){
	                        transformer.countDlgInitMsgEnd(this, sipMsg,true);
	                        dialogAux.countDlgInitMsgEnd(this,sipMsg,rqmID,flowID,subflowID);
	                    }else{
	                        transformer.countDlgContMsgEnd(this, sipMsg,true);
	                        dialogAux.countDlgContMsgEnd(this, sipMsg, rqmID, flowID, subflowID);
	                    }  
	            		if(dialogAux.isDialogEnd())
	            			dialogAux.end();
	                }            
	            }
	            finally {
	            	if (!dlgAuxCreationFailed) {
	            		dialogAux.decreaseRunningQueueable();
	            	}
	            }
	        } else {
	            // No dialog possible: account the message as a one-message dialog
	            transformer.countDlgInitMsg(this, sipMsg,false);
	            inner.run();
	            transformer.countDlgInitMsgEnd(this,sipMsg,false);
	
	            // A temporary aux, never attached to the context, lets the single message be
	            // reported through the same dialog-end path as a real dialog.
	            DialogAuxImpl tempDialogAux = new DialogAuxImpl(false, adapter);
	            tempDialogAux.countDlgInitMsgEnd(this, sipMsg, rqmID, flowID, subflowID);
	            tempDialogAux.end();
	            transformer.dialogEnd(tempDialogAux,rqmID,flowID,subflowID); 
	        }
        }
        
        long endTime = System.currentTimeMillis();
        
        this.trace(endTime - startTime);        
        
        if (tc.isEntryEnabled())
        	Tr.exit(tc, "run");
    }

    public long getStartTime() {
        return msgStartTime;
    }
    
    public String getRqmID() {
		return rqmID;
	}

    public String getFlowID() {
		return flowID;
	}

    public long getWaitTime() {
		return msgWaitTime;
	}

	public long getProc1tm() {
		return proc1tm;
	}

	public SipDialogContext getSipDlg() {
		return dialogContext;
	}

	public DialogAuxImpl getDialogAux() {
		return dialogAux;
	}
	
	public String getSubflowID() {
		return subflowID;
	}

	public void setSubflowID(String subflowID) {
		this.subflowID = subflowID;
	}

	public float getTargetRspTime() {
		return this.targetResponseTime;
	}
	

	private String getPrivateHeaderValue(SipServletMessageExt msg,String headerName) {
		if(tc.isEntryEnabled()){
			Tr.entry(tc,"getPrivateHeaderValue");
		}
		int beginIndex = -1;
		int endIndex = -1;
		String headerValue = null;
		
		String privateHeaderValue = msg.getHeader(SipMessageConstants.PRIVATE_HEADER_NAME);
		// The value starts two characters after the name and runs to the next comma or the end
		beginIndex = privateHeaderValue.indexOf(headerName);
		endIndex = privateHeaderValue.indexOf(",",beginIndex);
		if(endIndex <= 0){
			endIndex = privateHeaderValue.length();
		}
		
		headerValue = privateHeaderValue.substring(beginIndex+2, endIndex);
		if(tc.isDebugEnabled()){
			Tr.debug(tc,"length = " + privateHeaderValue.length());
			Tr.debug(tc, "begin Index = " + beginIndex + "; end index = " + endIndex + "; " + 
					   headerName +	"headerValue = " + headerValue);
		}
		
		if(tc.isEntryEnabled()){
			Tr.exit(tc,"getPrivateHeaderValue");
		}
		
		return headerValue;
	}
	
	/**
	 * Returns the text from two characters past the start of headerName up to the next comma or
	 * the end of the string. With privateHeader "x=12,y=7" and headerName "y", beginIndex is 5 and
	 * no comma follows, so endIndex becomes 8 and the result is "7". The key must be present, and
	 * the first match of the substring wins.
	 */
	private String getPrivateHeaderValue(String privateHeader, String headerName) {
		if(tc.isEntryEnabled()){
			Tr.entry(tc,"getPrivateHeaderValue");
		}
		int beginIndex = -1;
		int endIndex = -1;
		String headerValue = null;
		
		beginIndex = privateHeader.indexOf(headerName);
		endIndex = privateHeader.indexOf(",",beginIndex);
		// A missing comma gives -1, so the value then runs to the end of the header.
		if(endIndex <= 0){
			endIndex = privateHeader.length();
		}
		
		headerValue = privateHeader.substring(beginIndex+2, endIndex);
		if(tc.isDebugEnabled()){
			Tr.debug(tc,"length = " + privateHeader.length());
			Tr.debug(tc, "begin Index = " + beginIndex + "; end index = " + endIndex + "; " + 
					   headerName +	"headerValue = " + headerValue);
		}
		
		if(tc.isEntryEnabled()){
			Tr.exit(tc,"getPrivateHeaderValue");
		}
		
		return headerValue;
	}

	public int getServiceTime() {
		return serviceTime;
	}

	public void setServiceTime(int serviceTime) {
		this.serviceTime = serviceTime;
	}

	public long getProc2tm() {
		return proc2tm;
	}

	public void setProc2tm(long proc2tm) {
		this.proc2tm = proc2tm;
	}
	
	/**
	 * Builds a short identifier of method, From and Call-ID for the slow-message record.
	 */
	private String msgToString() {
		StringBuffer s = new StringBuffer();
		s.append(sipMsg.getMethod()).append(" from ").append(sipMsg.getFrom());
		s.append(", callid=").append(sipMsg.getCallId());
		return s.toString();
	}
	
	/**
	 * Writes a record holding serviceTime and the message summary when the context's threshold for
	 * the slow-message level is positive and serviceTime exceeds it. With threshold 500 and
	 * serviceTime 800 a record is written, while a threshold of 0 never writes one. The context is
	 * released in the finally block even if recording throws.
	 */
	private void trace(long delta) {
        TrContext ctx = TR.obtainContext();
        try {
            long threshold = ctx.getTraceLevel(TR.SIP_SLOW);
            if (threshold > 0 && serviceTime > threshold) {
                TrRecordState rs = ctx.beginRecord(TR.SIP_SLOW);
                if (rs != null)
                    ctx.add(serviceTime).add(msgToString()).endRecord(rs);
            }
        } finally {
            ctx.release(true, false);
        }
    }

}
