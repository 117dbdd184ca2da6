/* Stand-in for WebSphere's workload regulator (com.ibm.ws.runtime.workloadcontroller.IWorkloadRegulator): a component
 * that the workload controller asks, while the server stops, to quiesce its work. */
package com.ibm.ws.runtime.workloadcontroller;

public interface IWorkloadRegulator {
    // true once the component's work has quiesced; asked repeatedly
    boolean quiesce();

    boolean quiesceComplete();

    boolean starting();

    boolean started();

    String getTypeName();

    int getType();

    String getName();
}
