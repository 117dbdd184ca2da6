/*
 * Keeps one cluster's ODC node, path and name, all fixed at construction, together with the paths
 * of the modules deployed to it. The paths live in a list without duplicates. Each add or remove
 * that changes the list builds a new array snapshot, which getModulePaths returns; this class
 * never writes to an array once it has been returned, because later changes swap in a new one. The
 * three module methods synchronize on the cluster, so the list and its snapshot always change
 * together.
 */
package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.odc.ODCNode;

import java.util.ArrayList;

/**
 * Represents a cluster of application servers and the modules deployed to it.
 */
public class Cluster {

    private static final TraceComponent tc = TrUtil.register(Cluster.class);

    private static final String[] NO_STRINGS = new String[0];

    /**
     * The cluster's ODC node.
     */
    private final ODCNode odcNode;

    /**
     * The fully-qualified path to this cluster: <i>cell</i>/<i>cluster</i>
     */
    private final String path;

    /**
     * The name of this cluster.
     */
    private final String name;

    /**
     * The paths of the modules deployed to this cluster.
     */
    private final ArrayList<String> modulePaths = new ArrayList<String>();

    /**
     * Starts as the shared empty array, so getModulePaths returns an empty array, not null, before
     * any module is added.
     */
    private String[] modulePathArray = NO_STRINGS;

    //----------------------------------------------------------------------
    public Cluster(ODCNode odcNode) {
        this.odcNode = odcNode;
        this.path = OdrUtil.getPath(odcNode);
        this.name = odcNode.getName();
    }

    public ODCNode getODCNode() {
        return odcNode;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public synchronized String[] getModulePaths() {
        return modulePathArray;
    }

    public synchronized void addModulePath(String modulePath) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "addModulePath: cluster=" + path + ", module=" + modulePath);
        if (!modulePaths.contains(modulePath)) {
            modulePaths.add(modulePath);
            modulePathArray = modulePaths.toArray(NO_STRINGS);
        }
    }

    public synchronized void removeModulePath(String modulePath) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "removeModulePath: cluster=" + path + ", module=" + modulePath);
        if (modulePaths.remove(modulePath)) {
            modulePathArray = modulePaths.toArray(NO_STRINGS);
        }
    }

    public String toString() {
        return path;
    }
}
