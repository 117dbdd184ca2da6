/* Stand-in for WebSphere's workload controller (com.ibm.ws.runtime.workloadcontroller.WorkloadController): keeps the
 * registered regulators; when the server stops, the host asks them to quiesce, again and again, until all report
 * their work quiesced or the time allowed is over. */
package com.ibm.ws.runtime.workloadcontroller;

import java.util.concurrent.CopyOnWriteArrayList;

public class WorkloadController {
    private static final CopyOnWriteArrayList<IWorkloadRegulator> regulators =
        new CopyOnWriteArrayList<IWorkloadRegulator>();

    public static void registerRegulator(IWorkloadRegulator regulator) {
        regulators.addIfAbsent(regulator);
    }

    // ---- host side

    public static IWorkloadRegulator[] getRegulators() {
        return regulators.toArray(new IWorkloadRegulator[0]);
    }

    // asks every regulator not yet quiesced, every pollMs, until all have quiesced (true) or timeoutMs passed (false)
    public static boolean quiesce(long timeoutMs, long pollMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        CopyOnWriteArrayList<IWorkloadRegulator> busy = new CopyOnWriteArrayList<IWorkloadRegulator>(regulators);
        while (true) {
            for (IWorkloadRegulator r : busy) {
                if (r.quiesce()) busy.remove(r);
            }
            if (busy.isEmpty()) return true;
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            Thread.sleep(Math.min(pollMs, left));
        }
    }
}
