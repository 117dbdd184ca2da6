package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ejs.util.am.AlarmListener;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Publishes one-shot alarms: each create calls its listener once after the delay, on the
 * controllers' alarm thread. A listener that wants a period creates the next alarm itself.
 */
public class AlarmPub {

    /**
     * One daemon thread serves all instances. Alarms run one at a time, so a slow listener delays
     * the others, and the thread does not keep the JVM alive.
     */
    private static final ScheduledExecutorService alarms = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MOP alarm");
            t.setDaemon(true);
            return t;
        }
    });

    public void create(long delayMs, final AlarmListener listener) {
        alarms.schedule(new Runnable() {
            public void run() {
                try {
                    listener.alarm(AlarmPub.this);
                } catch (Throwable t) {
                    FFDCFilter.processException(t, AlarmPub.class.getName() + ".alarm", "1", listener);
                }
            }
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }
}
