package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.sip.container.servlets.ext.SipServletMessageExt;
import com.ibm.ws.sip.container.util.wlm.DialogAux;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.rqm.FinalResponseStats;

import java.util.Hashtable;

/**
 * The WLM state of one SIP dialog, kept in its SipDialogContext.
 * <p>
 * It accumulates the stats of the dialog's messages per gateway and class, knows the gateway,
 * class and sub class of the dialog (from its messages) and how many of its messages are running.
 * The dialog ends once the container has called done() and no message of it is running; its end
 * reports the dialog to the transformer: dialogEnd, or fakeDialogEnd when the initial message was
 * never counted here, or orphanDialogEnd for a dialog failed over to this server. A one-message
 * "dialog" (a request that cannot have one) has no transformer: its end only closes the dialog and
 * PluginQueueable reports it.
 */
public class DialogAuxImpl implements DialogAux {

    private static final TraceComponent tc = Tr.register(DialogAuxImpl.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    /**
     * null for a one-message dialog.
     */
    private final QueueableTransformerImpl transformer;
    private final boolean orphan;

    /** gateway -> (class -> FinalResponseStats) */
    private final Hashtable gwMsgStats = new Hashtable();

    /**
     * count() may move this earlier, to the earliest start of a counted message.
     */
    private long startTime;
    /**
     * -1 until the dialog has ended.
     */
    private long endTime = -1;
    private String gwId;
    private String className;
    private String subClassName;
    /**
     * Selects dialogEnd over fakeDialogEnd when the dialog ends.
     */
    private boolean initMsgCounted = false;
    private boolean orphanCounted = false;
    private int running = 0;
    private boolean done = false;
    private boolean ended = false;

    /**
     * A dialog begun on this server.
     */
    public DialogAuxImpl(QueueableTransformerImpl transformer) {
        this.transformer = transformer;
        this.orphan = false;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * An orphan dialog (failed over to this server), reported to the adapter's transformer, or,
     * when not orphan, a one-message dialog.
     */
    public DialogAuxImpl(boolean orphan, WsmmAdapter adapter) {
        this.orphan = orphan;
        this.transformer = orphan ? QueueableTransformerImpl.getInstance(adapter) : null;
        this.startTime = System.currentTimeMillis();
    }

    public boolean isOrphanDialog() {
        return orphan;
    }

    /**
     * @return true once the orphan dialog has been counted, i.e. for every message after its first
     *         one here; PluginQueueable counts the dialog on the message for which this is false
     */
    public synchronized boolean isOrphanDlgInitMsg() {
        // The first call returns false and every later call returns true.
        boolean counted = orphanCounted;
        orphanCounted = true;
        return counted;
    }

    public synchronized void increaseRunningQueueable() {
        ++running;
    }

    public void decreaseRunningQueueable() {
        boolean last;
        synchronized (this) {
            --running;
            last = running == 0 && done;
        }
        // end() runs outside the lock so that the transformer is never called while holding this
        // monitor; end() itself reports only once, even if done() ends the dialog at the same
        // time.
        if (last)
            end();
    }

    /**
     * @return true when the container is done with the dialog and the calling message is the
     *         last one of it running
     */
    public synchronized boolean isDialogEnd() {
        // <= 1 because the calling message is itself still counted as running.
        return done && !ended && running <= 1;
    }

    /**
     * The container is done with the dialog: it ends now, or when its last running message ends.
     */
    public void done() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "done", this);
        boolean now;
        synchronized (this) {
            done = true;
            // While messages still run, the last decreaseRunningQueueable ends the dialog instead.
            now = running == 0;
        }
        if (now)
            end();
        if (tc.isEntryEnabled())
            Tr.exit(tc, "done");
    }

    /**
     * Ends the dialog once and reports it to the transformer.
     */
    public void end() {
        // ended is tested and set under one lock, so only the first caller reports the dialog.
        synchronized (this) {
            if (ended)
                return;
            ended = true;
            endTime = System.currentTimeMillis();
        }
        if (tc.isEntryEnabled())
            Tr.entry(tc, "end", this);
        if (transformer != null) {
            // An orphan is reported even when no message set the gateway.
            if (orphan)
                transformer.orphanDialogEnd(this, gwId, className, subClassName);
            else if (gwId == null) {
                // no message of the dialog completed: the gateway is unknown
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "dialog ended without a counted message: " + this);
            } else if (initMsgCounted)
                transformer.dialogEnd(this, gwId, className, subClassName);
            else
                transformer.fakeDialogEnd(this, gwId, className, subClassName);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "end");
    }

    public void countDlgInitMsgEnd(PluginQueueable pq, SipServletMessageExt msg, String gw, String cls, String subcls) {
        synchronized (this) {
            initMsgCounted = true;
            count(pq, gw, cls, subcls);
        }
    }

    public void countDlgContMsgEnd(PluginQueueable pq, SipServletMessageExt msg, String gw, String cls, String subcls) {
        synchronized (this) {
            count(pq, gw, cls, subcls);
        }
    }

    private void count(PluginQueueable pq, String gw, String cls, String subcls) {
        // The first counted message fixes the gateway, class and sub class; later messages never
        // change them.
        if (gwId == null) {
            gwId = gw;
            className = cls;
            subClassName = subcls;
        }
        // A start time of 0 or less is ignored; an earlier one moves the dialog's start back to
        // that message.
        if (pq.getStartTime() > 0 && pq.getStartTime() < startTime)
            startTime = pq.getStartTime();

        Hashtable byClass = (Hashtable) gwMsgStats.get(gw);
        if (byClass == null) {
            byClass = new Hashtable();
            gwMsgStats.put(gw, byClass);
        }
        FinalResponseStats frs = (FinalResponseStats) byClass.get(cls);
        if (frs == null) {
            frs = new FinalResponseStats();
            byClass.put(cls, frs);
        }
        int serviceTime = pq.getServiceTime();
        long waitTime = pq.getWaitTime();
        long respTime = serviceTime + waitTime;
        ++frs.serviced;
        frs.servicetm += serviceTime;
        // The cast comes before the multiply, since 50000 × 50000 = 2.5e9 would overflow an int.
        frs.servicetm2 += (long) serviceTime * serviceTime;
        if (frs.max1servicetm < serviceTime)
            frs.max1servicetm = serviceTime;
        frs.waittm += waitTime;
        frs.resptm += respTime;
        frs.resptm2 += respTime * respTime;
        // Only a response time over the target counts as above goal; one equal to it does not.
        if (respTime > pq.getTargetRspTime())
            ++frs.abvgoal;
        frs.proc1tm += pq.getProc1tm();
    }

    /**
     * @return the dialog's service time (ms): from its first message's arrival to its end, or to
     *         now while it has not ended
     */
    public synchronized int getServiceTime() {
        long end = endTime >= 0 ? endTime : System.currentTimeMillis();
        // The result is clamped to 0..Integer.MAX_VALUE ms (about 24.8 days): a clock set back
        // gives 0.
        return (int) Math.max(0, Math.min(end - startTime, Integer.MAX_VALUE));
    }

    /**
     * @return gateway -> (class -> FinalResponseStats) of the dialog's messages
     */
    public Hashtable getGwMsgStats() {
        return gwMsgStats;
    }

    public synchronized String toString() {
        return "DialogAuxImpl[gw=" + gwId + ", class=" + className + ", subclass=" + subClassName
                + (orphan ? ", orphan" : "") + ", running=" + running + (done ? ", done" : "")
                + (ended ? ", ended" : "") + "]";
    }
}
