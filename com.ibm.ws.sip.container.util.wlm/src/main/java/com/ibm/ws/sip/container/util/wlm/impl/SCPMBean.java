package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.RuntimeCollaborator;
import com.ibm.wsmm.common.WsmmUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Diagnostic MBean of the SIP container WLM component: gathers the counts of its
 * plugins (the queueable transformer and the memory overload controller).
 */
public class SCPMBean extends RuntimeCollaborator {

    private static final TraceComponent tc = Tr.register(SCPMBean.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    /**
     * CopyOnWriteArrayList lets showCounts iterate without a lock while addPlugin runs on another
     * thread. Adds are rare, so copying the array on each one is cheap.
     */
    private final List<SCPInterface> plugins = new CopyOnWriteArrayList<SCPInterface>();

    /**
     * Adds a plugin whose counts showCounts includes; null (a plugin that failed to start) is ignored.
     */
    void addPlugin(SCPInterface plugin) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "addPlugin", plugin);
        if (plugin != null)
            plugins.add(plugin);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "addPlugin");
    }

    /**
     * @return the counts of every plugin, in the order they were added
     */
    public String showCounts() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "showCounts");
        StringBuilder sb = new StringBuilder();
        for (SCPInterface plugin : plugins) {
            // Each plugin is caught on its own, so one failing plugin cannot hide the others'
            // counts. Its exception text takes its place in the dump.
            try {
                sb.append(plugin.showCounts());
            } catch (RuntimeException e) {
                Tr.error(tc, "WSCP_GENLERR", new Object[] { "{plugin=" + plugin + "}", WsmmUtils.fmt(e) });
                sb.append("\n").append(plugin).append(": ").append(e).append("\n");
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "showCounts");
        return sb.toString();
    }
}
