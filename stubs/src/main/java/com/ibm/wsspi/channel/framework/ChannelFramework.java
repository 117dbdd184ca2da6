/* Stand-in for WebSphere's channel framework (com.ibm.wsspi.channel.framework.ChannelFramework): the channels known
 * by name, whose property bags can be updated. */
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChannelData;

import java.util.HashMap;
import java.util.Map;

public class ChannelFramework {
    private final Map<String, ChannelData> channels = new HashMap<String, ChannelData>();

    // host: defines a channel, e.g. the defaults "DefaultOutboundChannelForChannel_<factory class>"
    public synchronized void addChannel(ChannelData channel) {
        channels.put(channel.getName(), channel);
    }

    // null when there is no channel of that name
    public synchronized ChannelData getChannel(String channelName) {
        return channels.get(channelName);
    }

    public synchronized void updateAllChannelProperties(String channelName, Map properties) {
        ChannelData channel = channels.get(channelName);
        if (channel == null) throw new IllegalArgumentException("no channel named " + channelName);
        channel.getPropertyBag().putAll(properties);
    }
}
