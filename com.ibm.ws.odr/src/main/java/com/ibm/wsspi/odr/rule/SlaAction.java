package com.ibm.wsspi.odr.rule;

import com.ibm.wsspi.odc.ODCNode;

/**
 * What a service rule decided for a request: its transaction class, service class, goal and importance.
 */
public interface SlaAction {

    /**
     * The node lookups may throw; getImportance declares no checked exception.
     */
    ODCNode getTransactionClassNode() throws Exception;

    ODCNode getServiceClassNode() throws Exception;

    ODCNode getServiceGoalNode() throws Exception;

    int getImportance();
}
