package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.wsmm.rqm.ServerOrphanStats;

/**
 * The stats of orphan dialogs (failed over to this server), with the executing count at its last
 * change and the time of that change (ms).
 */
public class MyServerOrphanStats extends ServerOrphanStats {

    /**
     * Orphan dialogs executing at the last change; noteOrphanExec multiplies it by the elapsed
     * time.
     */
    public int lastDlgExec;
    public long lastDlgCountChgTime;

    public String toString() {
        return "lastDlgExec=" + lastDlgExec + " lastDlgCountChgTime=" + lastDlgCountChgTime + " " + super.toString();
    }
}
