/* Stand-in for WSMM's (ARFM's) configuration of a cell (com.ibm.wsmm.grm.parsers.GRMConfig): the cell's custom
 * properties in the configuration repository - the <properties name=".." value=".."/> children of the root element
 * of <was.repository.root>/cells/<cell>/cell.xml, the same properties the ODR reads - read again whenever the file
 * changes, so each getter gives the live value. A property is named as its getter without "get" (matched
 * case-insensitively, e.g. memoryOverloadController="1.1", autoMemoryOverloadProtection="true"); one that is not
 * set, or not a valid value, has the default noted below. */
package com.ibm.wsmm.grm.parsers;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GRMConfig {
    private static final TraceComponent tc = Tr.register(GRMConfig.class, "ARFM", null);

    private final String cell;
    private File file;
    private long modified = -1;
    private long length = -1;
    private Map<String, String> props = new HashMap<String, String>();

    public GRMConfig(String cell) {
        this.cell = cell;
    }

    // "<server controller>.<ODR admission control>", e.g. "1.1"; default not set (null)
    public String getMemoryOverloadController() {
        return get("memoryOverloadController");
    }

    // default false
    public boolean getAutoMemoryOverloadProtection() {
        return bool("autoMemoryOverloadProtection", Boolean.FALSE).booleanValue();
    }

    // ms; default 5000
    public long getServerStatsWaitTime() {
        return num("serverStatsWaitTime", 5000L).longValue();
    }

    // null (the default): as the JVM's collector does
    public Boolean getGcReleasesQuickly() {
        return bool("gcReleasesQuickly", null);
    }

    // percent of the maximum heap that non-garbage may fill; default 85
    public float getHighMemUtilLimit() {
        return num("highMemUtilLimit", 85f).floatValue();
    }

    // fraction of the high limit below it where memory stops being high; default 0.1
    public float getMemoryMarginRatio() {
        return num("memoryMarginRatio", 0.1f).floatValue();
    }

    // samples; default 10
    public int getMemoryUsageDropHistory() {
        return num("memoryUsageDropHistory", 10).intValue();
    }

    // drops among those samples that mean a major GC; default 3
    public int getMemoryUsageDropThreshold() {
        return num("memoryUsageDropThreshold", 3).intValue();
    }

    // KB; -1 (the default): the JVM's nursery size
    public long getMaxNonFullGcMemoryReleaseKBOverride() {
        return num("maxNonFullGcMemoryReleaseKBOverride", -1L).longValue();
    }

    // seconds; default 30
    public long getMemUtilUpHalflife() {
        return num("memUtilUpHalflife", 30L).longValue();
    }

    // seconds; default 10
    public long getMemUtilDownHalflife() {
        return num("memUtilDownHalflife", 10L).longValue();
    }

    // null (the default): as the JVM's collector does
    public Boolean getGcOptimizesThroughput() {
        return bool("gcOptimizesThroughput", null);
    }

    // ms; -1 (the default): from the JVM
    public long getExplicitGcPeriodMSOverride() {
        return num("explicitGcPeriodMSOverride", -1L).longValue();
    }

    // ms; default 7500
    public long getMemoryOverloadProtectionControlBroadcastPeriodMS() {
        return num("memoryOverloadProtectionControlBroadcastPeriodMS", 7500L).longValue();
    }

    // ms; default 2500
    public long getMemoryOverloadProtectionControlBroadcastShortPeriodMS() {
        return num("memoryOverloadProtectionControlBroadcastShortPeriodMS", 2500L).longValue();
    }

    // default 0.5
    public float getHttpIsChokedFraction() {
        return num("httpIsChokedFraction", 0.5f).floatValue();
    }

    // default 0.5
    public float getSipIsChokedFraction() {
        return num("sipIsChokedFraction", 0.5f).floatValue();
    }

    private Boolean bool(String name, Boolean def) {
        String v = get(name);
        if (v == null) return def;
        if (v.trim().equalsIgnoreCase("true")) return Boolean.TRUE;
        if (v.trim().equalsIgnoreCase("false")) return Boolean.FALSE;
        Tr.warning(tc, "cell " + cell + ": custom property " + name + "=" + v + " is not true or false; using " + def);
        return def;
    }

    private Number num(String name, Number def) {
        String v = get(name);
        if (v == null) return def;
        try {
            if (def instanceof Float) return Float.valueOf(v.trim());
            if (def instanceof Integer) return Integer.valueOf(v.trim());
            return Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            Tr.warning(tc, "cell " + cell + ": custom property " + name + "=" + v + " is not a number; using " + def);
            return def;
        }
    }

    private synchronized String get(String name) {
        refresh();
        return props.get(name.toLowerCase());
    }

    private void refresh() {
        String root = System.getProperty("was.repository.root");
        File f = (root == null) ? null : new File(root, "cells/" + cell + "/cell.xml");
        if (f == null || !f.isFile()) {
            file = f;
            props = new HashMap<String, String>();
            return;
        }
        if (f.equals(file) && f.lastModified() == modified && f.length() == length) return;
        file = f;
        modified = f.lastModified();
        length = f.length();
        Map<String, String> p = new HashMap<String, String>();
        try {
            Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
            for (Node n = top.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && localName(n.getNodeName()).equals("properties")) {
                    Element e = (Element) n;
                    if (e.hasAttribute("name")) p.put(e.getAttribute("name").toLowerCase(), e.getAttribute("value"));
                }
            }
        } catch (Exception e) {
            Tr.warning(tc, "cannot read the cell configuration " + f + ": " + e);
        }
        props = p;
    }

    private static String localName(String tag) {
        return tag.substring(tag.indexOf(':') + 1);
    }

    public String toString() {
        return "GRMConfig[" + cell + "]";
    }
}
