/*
 * Holds the process-wide table of SIP routing decisions keyed by id, in insertion order, plus a
 * pool of reset SipDecisions for reuse. getDecisions finds or creates an entry; releaseDecisions
 * removes and pools it when SipDecisions' inherited reference decrement returns true; getState and
 * addState copy the table to and from peer Odrs; prune drops expired entries from the oldest end.
 * Every map and pool access happens under this object's monitor.
 */
package com.ibm.ws.odr.sip.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.OdrConstants;
import com.ibm.ws.odr.util.TrUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 
 *This is represents the locally held state of SIP decision information
 */
public class SipDecisionsMap {

    protected static final TraceComponent tc = TrUtil.register(SipDecisionsMap.class);

    private static final SipDecisionsMap instance = new SipDecisionsMap();

    public static SipDecisionsMap getInstance() {
        return instance;
    }

    private final LinkedHashMap<String, SipDecisions> map;
    private final ArrayList<SipDecisions> freeList;

    /**
     * Read once at class load; a non-numeric property value makes Integer.parseInt throw, so the
     * class fails to initialize.
     */
    private static final int MAX_FREE_DECISIONS = Integer.parseInt(System.getProperty("sipMaxFreeDecisions", "5000"));

    private SipDecisionsMap() {
        map = new LinkedHashMap<String, SipDecisions>();
        freeList = new ArrayList<SipDecisions>();
    }

    public synchronized SipDecisions getDecisions(String id, boolean addIfNotFound) {
        SipDecisions decisions = map.get(id);
        if (decisions == null) {
            if (!addIfNotFound) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "no SipDecisions found for " + id);
                }
                return null;
            }
            int size = freeList.size();
            if (size > 0) {
                // Taking from the end keeps ArrayList removal constant-time; pooled objects were
                // already reset by releaseDecisions.
                decisions = freeList.remove(size - 1);
            } else {
                decisions = new SipDecisions();
            }
            decisions.setId(id);
            // A new entry lives one UDP retransmission span from now, after which prune may drop
            // it.
            decisions.setExpirationTime(System.currentTimeMillis() + OdrConstants.MAX_UDP_RETRANSMISSION_SPAN_IN_MS);
            // The creator gets one reference, which is later given back through
            // decrementDecisionsReferenceCount.
            decisions.incrementReferenceCount();
            map.put(id, decisions);
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "created SipDecisions for " + id);
            }
        }
        return decisions;
    }

    public synchronized void releaseDecisions(SipDecisions decisions) {
        // should always exist and we're guaranteed it's not busy bcs we're synchronized
        map.remove(decisions.getId());
        // With the default of 5000, an object is still pooled at size 5000, so the pool tops out
        // at 5001; beyond that the object is just dropped from the map.
        if (freeList.size() > MAX_FREE_DECISIONS) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "free decisions: " + decisions);
            }
            return;
        }

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "release decisions: " + decisions);
        }
        decisions.resetObject();
        freeList.add(decisions);
    }

    public synchronized SipDecisionsMapState getState() throws Exception {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "getState");

        // Snapshot taken under the lock so serializing the state later does not walk a map that
        // other threads change; the SipDecisions objects themselves are shared, not copied.
        List sipDecisionsList = new ArrayList();
        for (Object obj : map.values()) {
            sipDecisionsList.add(obj);
        }

        SipDecisionsMapState state = new SipDecisionsMapState(sipDecisionsList);
        state.setServerName(OdrClusterViewMgr.getInstance().getMyServerName());
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getState");

        return state;
    }

    public void addState(SipDecisionsMapState state) {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "begin addState from " + state.getServerName());

        // Received entries all get a fresh expiry, counted from when they arrive here rather than
        // from the sender's times.
        long newExpirationTime = System.currentTimeMillis() + OdrConstants.MAX_UDP_RETRANSMISSION_SPAN_IN_MS;
        for (SipDecisions decisions : (List<SipDecisions>) state.getSipDecisionsList()) {
            // avoid blocking in case this is a really large list
            decisions.setExpirationTime(newExpirationTime);
            // The lock is held per entry, not for the whole list, so lookups can interleave with a
            // long merge; an incoming entry replaces any local one with the same id.
            synchronized (this) {
                map.put(decisions.getId(), decisions);
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "decisions: " + decisions);
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, "end addState from " + state.getServerName());
    }

    public void prune() {
        long currTime = System.currentTimeMillis();
        // One time is fixed up front and each removal takes the lock separately, so other callers
        // are not held off for the whole sweep.
        while (prune(currTime)) {
            // just keep doing it
        }
    }

    private synchronized boolean prune(long currTime) {
        Iterator iterator = map.values().iterator();
        if (!iterator.hasNext())
            return false;

        SipDecisions decisions = (SipDecisions) iterator.next();
        // Insertion order means the first entry is the oldest put, so the sweep stops at the first
        // one not yet expired.
        if (decisions.getExpirationTime() > currTime)
            return false;

        iterator.remove();
        return true;
    }
}
