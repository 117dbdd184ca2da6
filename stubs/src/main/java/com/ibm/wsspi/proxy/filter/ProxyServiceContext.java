/* Stand-in for WebSphere's proxy service context (com.ibm.wsspi.proxy.filter.ProxyServiceContext): the proxy's state
 * for one message as the filters see it - attributes (one slot per name: the index the filter manager's WsMapFactory
 * gave a name and the name itself reach the same value), the target descriptor the message goes to, and, for a
 * message a filter suspended (STATUS_FILTER_WAIT), resume() which runs the rest of its filter point. */
package com.ibm.wsspi.proxy.filter;

import com.ibm.wsspi.dwlm.client.TargetDescriptor;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.util.WsMapFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class ProxyServiceContext {
    private final WsMapFactory wsMapFactory;
    private final Map<Integer, Object> attributes = new HashMap<Integer, Object>();
    private TargetDescriptor targetDescriptor;
    private Runnable suspended;
    private StatusCodes filterStatus;

    protected ProxyServiceContext(WsMapFactory wsMapFactory) {
        this.wsMapFactory = wsMapFactory;
    }

    public synchronized Object getAttribute(int index) {
        return attributes.get(Integer.valueOf(index));
    }

    public synchronized void setAttribute(int index, Object value) {
        if (value == null) attributes.remove(Integer.valueOf(index));
        else attributes.put(Integer.valueOf(index), value);
    }

    public Object getAttribute(String name) {
        return getAttribute(wsMapFactory.getIndex(name));
    }

    public void setAttribute(String name, Object value) {
        setAttribute(wsMapFactory.getIndex(name), value);
    }

    // the value removed, or null
    public synchronized Object removeAttribute(String name) {
        return attributes.remove(Integer.valueOf(wsMapFactory.getIndex(name)));
    }

    public TargetDescriptor getTargetDescriptor() {
        return targetDescriptor;
    }

    public void setTargetDescriptor(TargetDescriptor targetDescriptor) {
        this.targetDescriptor = targetDescriptor;
    }

    // runs the rest of the filter point a filter suspended; nothing when the message is not suspended
    public void resume() {
        Runnable work;
        synchronized (this) {
            work = suspended;
            suspended = null;
        }
        if (work != null) work.run();
    }

    synchronized void suspend(Runnable rest) {
        suspended = rest;
    }

    // the outcome of the last filter point run on this message (a filter status or an error status)
    public StatusCodes getFilterStatus() {
        return filterStatus;
    }

    void setFilterStatus(StatusCodes status) {
        filterStatus = status;
    }
}
