/* Stand-in for WebSphere's chain definition (com.ibm.websphere.channel.framework.ChainData): a named, inbound or
 * outbound list of channels. */
package com.ibm.websphere.channel.framework;

import com.ibm.wsspi.channel.framework.FlowType;

/**
 * A null channel list becomes an empty array, so getChannelList never gives null.
 */
public class ChainData {
    private final String name;
    private final FlowType type;
    private final ChannelData[] channels;

    public ChainData(String name, FlowType type, ChannelData[] channels) {
        this.name = name;
        this.type = type;
        this.channels = (channels == null) ? new ChannelData[0] : channels;
    }

    public String getName() {
        return name;
    }

    public FlowType getType() {
        return type;
    }

    public ChannelData[] getChannelList() {
        return channels;
    }

    public String toString() {
        return name;
    }
}
