/*
 * Reads boolean and int settings from VM properties with defaults, looks up channel framework
 * endpoints by chain name through the service registry, writes expression rules to a LogBuffer as
 * numbered if-blocks, and builds slash-separated topology paths by recursing from a node to its
 * cell. A shared XDODCHelper from the wsspi package is resolved at class load and supplies the
 * cell marker that ends the recursion.
 */
package com.ibm.ws.odr.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.util.LogBuffer;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.expr.Rule;
import com.ibm.wsspi.expr.Rules;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

public class Util {
    /**
     * Return a shared instance of XDODCHelper
     */
    public final static XDODCHelper odc = getXDODCHelper();
    private static final TraceComponent tc = TrUtil.register(Util.class);

    /**
     * Get a boolean config value via a VM property.
     */
    public static boolean getConfigValue(String propName, boolean defaultValue) {
        String value = System.getProperty(propName);
        if (value == null) {
            //Unless directed otherwise, use the default
            return defaultValue;
        } else {
            // parseBoolean gives true only for "true" in any case; any other set value, such as
            // "yes", gives false, not the default.
            return Boolean.parseBoolean(value);
        }
    }

    /**
     * Get a int config value via a VM property.
     */
    public static int getConfigValue(String propName, int defaultValue) {
        String value = System.getProperty(propName);
        if (value == null) {
            //Unless directed otherwise, use the default
            return defaultValue;
        } else {
            // A non-numeric value throws NumberFormatException instead of falling back to the
            // default.
            return Integer.parseInt(value);
        }
    }

    public static CFEndPoint getCFEndPoint(String chainName) throws Exception {
        // A missing ChannelFrameworkService is reported as a checked Exception, not as a null
        // return.
        ChannelFrameworkService cfs = (ChannelFrameworkService) WsServiceRegistry.getService(Util.class, ChannelFrameworkService.class);
        if (cfs == null) {
            throw new Exception("ChannelFrameworkService not found");
        }
        CFEndPoint cfe = cfs.getEndPoint(chainName);
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "chainName=" + chainName + ", CFEndPoint=" + cfe);
        }
        return cfe;
    }

    /**
     * Dump rules to given LogBuffer.
     */
    public static void printRules(Rules rules, LogBuffer lb) {
        Rule[] array = rules.getRules();
        for (int i = 0; i < array.length; i++) {
            Rule rule = array[i];
            // Numbering starts at 1; the second rule prints "(2) if (cond) {", then its return
            // value on an indented line, then a closing brace.
            lb.add("(").add(i + 1).add(") if (");
            lb.add(rule.getCondition()).add(") {").nl();
            lb.indent().add(rule.getReturnValue()).nl().unindent();
            lb.add("    }").nl();
        }
    }

    //Return a fully qualified path for given ODCNode (not including topology root).
    public static String getPath(ODCNode node) throws Exception {
        StringBuffer sb = new StringBuffer();
        buildPath(node, sb);
        return sb.toString();
    }

    private static void buildPath(ODCNode node, StringBuffer sb) throws Exception {
        // Unlike the OdrUtil version, exceptions from node calls propagate here as the declared
        // checked Exception.
        if (!node.is(odc.cell)) {
            buildPath(node.getParent(), sb);
            sb.append("/");
        }
        sb.append(node.getName());
    }

    private static final XDODCHelper getXDODCHelper() {
        try {
            // A failure becomes a RuntimeException thrown during static initialization, which
            // fails the loading of Util.
            return XDODCHelper.getXdInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
