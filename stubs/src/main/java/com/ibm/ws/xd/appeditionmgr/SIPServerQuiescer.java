/* Stand-in for XD's SIP server quiescer (com.ibm.ws.xd.appeditionmgr.SIPServerQuiescer): once it has a listener it
 * watches one server (cell, node, server) until the server has no active SIP sessions, then tells its listeners,
 * once, with an AppEditionEvent of type SERVER_QUIESCED, and stops watching. The host's SIP container reports a
 * server's active session count with reportActiveSessions; a report of 0 is heard by the quiescers watching that
 * server at that time, on the reporting thread. Only waiting without a limit and without ending sessions is
 * modelled: timeout -1, invalidateSessions false. */
package com.ibm.ws.xd.appeditionmgr;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.xd.appeditionmgr.event.AppEditionEvent;
import com.ibm.ws.xd.appeditionmgr.event.AppEditionEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class SIPServerQuiescer {
    public static final String SERVER_QUIESCED = "SIPServerQuiesced";

    private static final List<SIPServerQuiescer> watching = new ArrayList<SIPServerQuiescer>();

    private final String cellName, nodeName, serverName;
    private final List<AppEditionEventListener> listeners = new CopyOnWriteArrayList<AppEditionEventListener>();

    public SIPServerQuiescer(String cellName, String nodeName, String serverName, int timeout, boolean invalidateSessions) {
        if (timeout != -1 || invalidateSessions)
            throw new IllegalArgumentException("only timeout -1 without invalidating sessions is supported: timeout="
                    + timeout + " invalidateSessions=" + invalidateSessions);
        this.cellName = cellName;
        this.nodeName = nodeName;
        this.serverName = serverName;
    }

    public void addListener(AppEditionEventListener listener) {
        listeners.add(listener);
        synchronized (watching) {
            if (!watching.contains(this)) watching.add(this);
        }
    }

    // ---- host side

    // the SIP container of server cell/node/server reports how many SIP sessions are active there
    public static void reportActiveSessions(String cellName, String nodeName, String serverName, int count) {
        if (count < 0) throw new IllegalArgumentException("session count " + count);
        if (count > 0) return;
        List<SIPServerQuiescer> done = new ArrayList<SIPServerQuiescer>();
        synchronized (watching) {
            for (SIPServerQuiescer q : watching) {
                if (Objects.equals(q.cellName, cellName) && Objects.equals(q.nodeName, nodeName)
                        && Objects.equals(q.serverName, serverName)) done.add(q);
            }
            watching.removeAll(done);
        }
        for (SIPServerQuiescer q : done) q.quiesced();
    }

    private void quiesced() {
        AppEditionEvent event = new AppEditionEvent(this, SERVER_QUIESCED);
        for (AppEditionEventListener l : listeners) {
            try {
                l.handleEvent(event);
            } catch (Throwable t) {
                FFDCFilter.processException(t, SIPServerQuiescer.class.getName() + ".quiesced", "1", l);
            }
        }
    }

    public String toString() {
        return "SIPServerQuiescer[" + cellName + "/" + nodeName + "/" + serverName + "]";
    }
}
