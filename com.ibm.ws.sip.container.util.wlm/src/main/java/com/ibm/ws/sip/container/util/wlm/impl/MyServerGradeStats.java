package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.wsmm.rqm.ServerGradeStats;

/**
 * The stats of one sub class, with the executing counts at their last change and the time of
 * that change (ms), from which the executing integrals are accrued.
 */
public class MyServerGradeStats extends ServerGradeStats {

    /**
     * Time of the last message count change; noteExec accrues executingInt from it.
     */
    public long lastMsgCountChgTime;
    public long lastDlgCountChgTime;
    public int lastMsgExec;
    public int lastDlgExec;
}
