/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): a listener of an ODC tree, given the events of the types it names. */
package com.ibm.wsspi.odc;

public interface ODCListener {
    ODCEventType[] interestEventTypes();

    void handleEvent(ODCEvent event) throws Exception;
}
