/* Stand-in for WebSphere's channel framework service (com.ibm.wsspi.channel.framework.ChannelFrameworkService): the
 * chains the host defines (by group, inbound with their end points), the listeners of chain start and stop, the
 * outbound chains prepared for end points, and the default thread pool (a com.ibm.ws.runtime.WSThreadPool set by the
 * host, kept as an Object). */
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChainGroupData;
import com.ibm.wsspi.channel.framework.exception.ChainNotInboundException;
import com.ibm.wsspi.channel.framework.exception.NoCFEndPointException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelFrameworkService extends ChannelFramework {
    private Object defaultThreadPool;
    private final Map<String, ChainData> chains = new HashMap<String, ChainData>();
    private final Map<String, CFEndPoint> endPoints = new HashMap<String, CFEndPoint>();
    private final Map<String, List<ChainData>> chainGroups = new HashMap<String, List<ChainData>>();
    private final Map<String, List<ChainEventListener>> listeners = new HashMap<String, List<ChainEventListener>>();

    public Object getDefaultThreadPool() {
        return defaultThreadPool;
    }

    public void setDefaultThreadPool(Object pool) {
        defaultThreadPool = pool;
    }

    // host: defines a chain in a group, with its channels and, for an inbound chain, its end point (may be null)
    public synchronized void addChain(String groupName, ChainData chain, CFEndPoint endPoint) {
        chains.put(chain.getName(), chain);
        for (int i = 0; i < chain.getChannelList().length; i++) addChannel(chain.getChannelList()[i]);
        if (endPoint != null) endPoints.put(chain.getName(), endPoint);
        if (groupName != null) {
            List<ChainData> group = chainGroups.get(groupName);
            if (group == null) chainGroups.put(groupName, group = new ArrayList<ChainData>());
            group.add(chain);
        }
    }

    // null when no chain was defined in that group
    public synchronized ChainGroupData getChainGroup(String groupName) {
        List<ChainData> group = chainGroups.get(groupName);
        if (group == null) return null;
        return new ChainGroupData(groupName, group.toArray(new ChainData[group.size()]));
    }

    public synchronized CFEndPoint getEndPoint(String chainName) throws ChainNotInboundException, NoCFEndPointException {
        ChainData chain = chains.get(chainName);
        if (chain == null) throw new NoCFEndPointException("no chain named " + chainName);
        if (chain.getType() != FlowType.INBOUND) throw new ChainNotInboundException(chainName + " is not inbound");
        CFEndPoint endPoint = endPoints.get(chainName);
        if (endPoint == null) throw new NoCFEndPointException("no end point for chain " + chainName);
        return endPoint;
    }

    // creates the outbound chain that reaches the end point, once
    public synchronized void prepareEndPoint(CFEndPoint endPoint) {
        if (chains.containsKey(endPoint.getOutboundChainName())) return;
        addChain(null, endPoint.createOutboundChain(), null);
    }

    public synchronized void addChainEventListener(ChainEventListener listener, String chainName) {
        List<ChainEventListener> list = listeners.get(chainName);
        if (list == null) listeners.put(chainName, list = new ArrayList<ChainEventListener>());
        list.add(listener);
    }

    // host: the chain has started / stopped; its listeners are told
    public void startChain(String chainName) {
        ChainData chain = getChain(chainName);
        ChainEventListener[] l = getListeners(chainName);
        for (int i = 0; i < l.length; i++) l[i].chainStarted(chain);
    }

    /**
     * This stub likewise only tells the listeners and stops no channel.
     */
    public void stopChain(String chainName) {
        ChainData chain = getChain(chainName);
        ChainEventListener[] l = getListeners(chainName);
        for (int i = 0; i < l.length; i++) l[i].chainStopped(chain);
    }

    private synchronized ChainData getChain(String chainName) {
        ChainData chain = chains.get(chainName);
        if (chain == null) throw new IllegalArgumentException("no chain named " + chainName);
        return chain;
    }

    private synchronized ChainEventListener[] getListeners(String chainName) {
        List<ChainEventListener> list = listeners.get(chainName);
        return (list == null) ? new ChainEventListener[0] : list.toArray(new ChainEventListener[list.size()]);
    }
}
