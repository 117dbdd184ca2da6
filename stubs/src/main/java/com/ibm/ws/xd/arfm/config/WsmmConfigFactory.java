/* Stand-in for XD's source of ARFM configuration (com.ibm.ws.xd.arfm.config.WsmmConfigFactory): one GRMConfig per cell.
 * getOdcCtl is the configuration as distributed through the ODC, which initializeOdc (idempotent) must have set up
 * first; getDirectCtl reads it without the ODC. Both read the cell's configuration (see GRMConfig). */
package com.ibm.ws.xd.arfm.config;

import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsspi.odc.ODCException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WsmmConfigFactory {
    private static final Map<String, GRMConfig> configs = new ConcurrentHashMap<String, GRMConfig>();
    private static volatile boolean odcInitialized = false;

    public static void initializeOdc() {
        if (odcInitialized) return;
        try {
            XDODCHelper.getXDInstance().mgr.getTree("target");
        } catch (ODCException e) {
            throw new IllegalStateException(e);
        }
        odcInitialized = true;
    }

    public static GRMConfig getOdcCtl(String domain, WsmmAdapter adapter) {
        if (!odcInitialized) throw new IllegalStateException("the ODC is not initialized (initializeOdc)");
        return config(domain);
    }

    public static GRMConfig getDirectCtl(String cell, WsmmAdapter adapter) {
        return config(cell);
    }

    private static GRMConfig config(String cell) {
        if (cell == null) throw new IllegalArgumentException("no cell");
        return configs.computeIfAbsent(cell, GRMConfig::new);
    }
}
