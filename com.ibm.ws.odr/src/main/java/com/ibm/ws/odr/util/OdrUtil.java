/*
 * Provides static helpers over ODC topology nodes and VM properties: a clock that never goes
 * backwards, slash-joined node paths built by recursing from a node up to the cell, ancestor names
 * found by walking getParent, and int or long property reads with defaults. The shared XDODCHelper
 * is fetched once at class load; its cell marker stops the path recursion and its app properties
 * feed the module path. Node-call failures are wrapped in RuntimeException, except in
 * getModulePath, which declares Exception.
 */
package com.ibm.ws.odr.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsspi.odc.ODCNode;

public class OdrUtil {
    private static final TraceComponent tc = TrUtil.register(OdrUtil.class);
    /**
     * Set during class initialization, so a failure in getXDInstance fails the loading of OdrUtil
     * itself.
     */
    public static final XDODCHelper odc = getXDODCHelper();
    private static long lastNow = 0;

    /**
     * Return a synchronized System.currentTimeMillis().  It never
     * is less than the last time this was invoked.
     */
    public static synchronized long getNow() {
        final long currentTime = System.currentTimeMillis();

        // If the wall clock steps back, for example lastNow 1000 and a reading of 990, 1000 is
        // returned and lastNow is kept, so callers never see time decrease; synchronized makes the
        // read-compare-write atomic across threads.
        if (currentTime < lastNow) {
            return lastNow;
        }
        lastNow = currentTime;
        return currentTime;
    }

    //Return module identity: <cell>/<app>/<version>/<module>
    public static String getModulePath(ODCNode module) throws Exception {
        StringBuffer sb = new StringBuffer();
        ODCNode app = module.getParent();
        // The appRoot property is preferred as the app name, falling back to the node's own name
        // when it is unset.
        String appName = (String) app.getProperty(odc.appRoot);
        if (appName == null) {
            appName = app.getName();
        }
        String appVersion = (String) app.getProperty(odc.appEdition);
        // The app's parent supplies the cell name; cell c1, app a, edition 2 and module m give
        // "c1/a/2/m", and a null edition is appended as "null".
        sb.append(app.getParent().getName()).append("/"); // cell
        sb.append(appName).append("/");
        sb.append(appVersion).append("/");
        sb.append(module.getName());
        return sb.toString();
    }

    //Return a fully qualified path for given ODCNode (not including topology root).
    public static String getPath(ODCNode node) {
        StringBuffer sb = new StringBuffer();
        buildPath(node, sb);
        return sb.toString();
    }

    public static String getParentName(ODCNode node) {
        return getAncestorName(node, 1);
    }

    public static String getAncestorName(ODCNode node, int level) {
        try {
            // Post-decrement means level 1 moves up once, while level 0 or below returns the
            // node's own name.
            while (level-- > 0) {
                node = node.getParent();
            }
            return node.getName();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getIntValue(String property, int defaultValue) {
        String s = getSystemProperty(property);
        if (s == null) {
            return defaultValue;
        }
        // Only a missing property yields the default; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(s);
    }

    /**
     * The default is an int and is widened to long on return.
     */
    public static long getLongValue(String property, int defaultValue) {
        String s = getSystemProperty(property);
        if (s == null) {
            return defaultValue;
        }
        return Long.parseLong(s);
    }

    private static String getSystemProperty(String name) {
        String value = System.getProperty(name);
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "getSystemProperty: name=" + name + ", value=" + value);
        }
        return value;
    }

    private static void buildPath(ODCNode node, StringBuffer sb) {
        try {
            // Recursing before appending writes names root-first; node n under s under cell c
            // gives "c/s/n", with no leading slash before the cell.
            if (!node.is(odc.cell)) {
                buildPath(node.getParent(), sb);
                sb.append("/");
            }
            sb.append(node.getName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final XDODCHelper getXDODCHelper() {
        try {
            return XDODCHelper.getXDInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
