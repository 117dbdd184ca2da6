/*
 * Resolves a service-policy match action to ODC tree nodes: the transaction class, the service
 * class and its service goal, plus the goal's importance. The constructor only parses the
 * "/"-separated string. The tree lookups happen in init on the first getter call, and one init
 * fills every node it reaches.
 */
package com.ibm.ws.odr.rule;

import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odr.rule.SlaAction;

/**
 * Implementation of the SlaAction interface.
 */
public class SlaActionImpl implements SlaAction {
    /**
     * Resolved once at class initialization; a failure is rethrown unchecked, which makes
     * initialization of this class fail.
     */
    private static final XDODCHelper odc;

    static {
        try {
            odc = XDODCHelper.getXDInstance();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private final String cellName;
    private final String servicePolicyName;
    private final String txClassName;
    private final String toStringValue;

    private ODCNode txClassNode = null;
    private ODCNode svcClassNode = null;
    private ODCNode svcGoalNode = null;
    /**
     * Remains -1 until init reaches the service goal.
     */
    private int importance = -1;

    public SlaActionImpl(String match) throws Exception {
        String[] items = match.split("/");
        // More than three parts is rejected. One part means a transaction class in the local cell,
        // two add the cell, and three add the cell and the service policy, e.g. "c1/p1/t1".
        if (items.length > 3)
            throw new Exception("invalid match action format '" + match + "; expected format: '<cell>/<servicePolicy>/<transactionClass>', '<cell>/<transactionClass>', or '<transactionClass>");

        if (items.length == 1) {
            this.cellName = AdminServiceFactory.getAdminService().getCellName();
            this.txClassName = items[0];
            this.servicePolicyName = null;
        } else if (items.length == 2) {
            this.cellName = items[0];
            this.txClassName = items[1];
            this.servicePolicyName = null;
        } else {
            this.cellName = items[0];
            this.servicePolicyName = items[1];
            this.txClassName = items[2];
        }
        this.toStringValue = match;
    }

    public ODCNode getTransactionClassNode() throws Exception {
        // Each getter reruns init while its node is still null; nodes found before an init failure
        // stay set.
        if (txClassNode == null) {
            init();
        }
        return txClassNode;
    }

    public ODCNode getServiceClassNode() throws Exception {
        if (svcClassNode == null) {
            init();
        }
        return svcClassNode;
    }

    public ODCNode getServiceGoalNode() throws Exception {
        if (svcGoalNode == null) {
            init();
        }
        return svcGoalNode;
    }

    public int getImportance() {
        try {
            // Called only to run init; checked exceptions become RuntimeException because this
            // method declares none.
            getServiceGoalNode(); // the importance is the service goal's
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return importance;
    }

    private void init() throws Exception {
        ODCNode cellNode = TargetTree.getTree().getRoot().getNode(odc.cell, cellName);
        if (cellNode == null)
            throw new Exception("cell not found: '" + cellName + "'");

        // A named service policy is looked up directly under the cell.
        if (servicePolicyName != null) {
            svcClassNode = cellNode.getNode(odc.svccls, servicePolicyName);
            if (svcClassNode == null)
                throw new Exception("service policy not found: '" + servicePolicyName + "'");
        }

        txClassNode = cellNode.getNode(odc.txcls, txClassName);
        if (txClassNode == null)
            throw new Exception("transaction class '" + txClassName + "' not found in cell '" + cellName + "'");

        if (servicePolicyName == null) {
            // Without a named policy, the service class is taken from the transaction class's own
            // child node.
            svcClassNode = txClassNode.getNode(odc.svccls);
            if (svcClassNode == null)
                throw new Exception("service class not found for transaction class '" + cellName + "/" + txClassName + "'");
        }

        if (svcClassNode != null) {
            svcGoalNode = svcClassNode.getNode(odc.svcgoal);
            if (svcGoalNode == null)
                throw new Exception("service class has no service goal: " + svcClassNode.getPath());
            // Importance is read from the service goal node, so every successful init sets it.
            importance = svcGoalNode.getIntProperty(odc.svcgoalImportance);
        }
    }

    public String toString() {
        return toStringValue;
    }
}
