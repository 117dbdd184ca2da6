package com.ibm.ws.sip.container.util.wlm.impl;

/**
 * A plugin of the SIP container WLM component whose counts SCPMBean shows.
 */
public interface SCPInterface {

    /**
     * @return a readable dump of the plugin's current counts
     */
    String showCounts();
}
