/* Stand-in for WebSphere XD's HTTP debug response filter of the DWLM client
 * (com.ibm.ws.xd.dwlm.client.filter.HttpDebugResponseFilter): the debug settings per HTTP channel (by the channel's
 * hash) that the ODRDebug MBean sets - a description and a status - for the HTTP proxy to look up. A null
 * description clears the channel's setting. */
package com.ibm.ws.xd.dwlm.client.filter;

import java.util.HashMap;
import java.util.Map;

public class HttpDebugResponseFilter {
    private static final Map<Integer, Object[]> settings = new HashMap<Integer, Object[]>();

    public static synchronized void setDebug(int channelHash, String description, int status) {
        if (description == null) {
            settings.remove(Integer.valueOf(channelHash));
        } else {
            settings.put(Integer.valueOf(channelHash), new Object[] { description, Integer.valueOf(status) });
        }
    }

    // ---- host side

    // the description set for the channel, or null
    public static synchronized String getDebugDescription(int channelHash) {
        Object[] s = settings.get(Integer.valueOf(channelHash));
        return (s == null) ? null : (String) s[0];
    }

    // the status set for the channel, or -1
    public static synchronized int getDebugStatus(int channelHash) {
        Object[] s = settings.get(Integer.valueOf(channelHash));
        return (s == null) ? -1 : ((Integer) s[1]).intValue();
    }
}
