/* Stand-in for WebSphere's proxy filter manager service (com.ibm.wsspi.proxy.filter.FilterManagerService): filter
 * contexts, and filters registered in them under a protocol, a filter point and an order, each made from its class
 * name and initialised at registration as the proxy does. doFilters is the proxy's part of handling a message: the
 * filters of a point run by descending order (equal orders in registration order) until one returns STATUS_FILTER_END
 * or a status that is not a filter status (an error the proxy answers with); STATUS_FILTER_WAIT suspends the message
 * until ProxyServiceContext.resume(). It counts the SIP requests outstanding at each server on the server's concurrency
 * tracker: in when it forwards a request (not an ACK) to a server, out when the request's final response
 * (same Call-ID and CSeq) comes back. */
package com.ibm.wsspi.proxy.filter;

import com.ibm.ws.wsmm.proxy.SipCoreFilterOps;
import com.ibm.wsmm.rqm.ServerConcurrencyTracker;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.http.HttpDefaultFilter;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;
import com.ibm.wsspi.proxy.filter.sip.SipDefaultFilter;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor;
import com.ibm.wsspi.sip.channel.SIPMessage;
import com.ibm.wsspi.util.WsMapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterManagerService implements FilterManager {
    private final WsMapFactory wsMapFactory = new WsMapFactory();
    private final Map<String, String> filterContexts = new LinkedHashMap<String, String>(); // name -> description
    private final List<FilterWrapper> filters = new ArrayList<FilterWrapper>();
    private final Map<String, ServerConcurrencyTracker> outstanding = new HashMap<String, ServerConcurrencyTracker>(); // Call-ID CSeq

    public WsMapFactory getWsMapFactory() {
        return wsMapFactory;
    }

    // The arguments the callers pass as null or empty (2, 5, 6, 8, 9) are not modelled.
    public synchronized void createFilterContext(String name, Object unused2, String displayName, String description,
                                                 Object unused5, Object unused6, Map properties, List unused8,
                                                 List unused9) {
        if (filterContexts.containsKey(name)) throw new IllegalArgumentException("filter context exists: " + name);
        filterContexts.put(name, description);
    }

    // Makes and initialises the filter; a context not created before (such as the proxy's own HTTP workload
    // management context) is created with it. The arguments the callers pass as null (6, 7) are not modelled.
    public void createFilter(String contextName, String filterName, String className, String displayName,
                             String description, Object unused6, Object unused7, ProtocolName protocol,
                             FilterPointName filterPoint, int order, Map properties) {
        Object filter;
        FilterWrapper wrapper;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = FilterManagerService.class.getClassLoader();
            filter = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
            wrapper = new FilterWrapper(contextName, filterName, className, description, protocol, filterPoint, order,
                                        properties, filter);
            if (protocol == ProtocolName.SIP && filter instanceof SipDefaultFilter) {
                ((SipDefaultFilter) filter).init(wrapper);
            } else if (protocol == ProtocolName.HTTP && filter instanceof HttpDefaultFilter) {
                ((HttpDefaultFilter) filter).init(wrapper);
            } else {
                throw new IllegalArgumentException(className + " is not a " + protocol + " filter");
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create filter " + filterName + " (" + className + ")", e);
        }
        synchronized (this) {
            if (!filterContexts.containsKey(contextName)) filterContexts.put(contextName, contextName);
            filters.add(wrapper);
        }
    }

    // the filters of a protocol and point, in the order they run
    public synchronized FilterWrapper[] getFilters(ProtocolName protocol, FilterPointName filterPoint) {
        List<FilterWrapper> chain = new ArrayList<FilterWrapper>();
        for (FilterWrapper w : filters) {
            if (w.getProtocol() == protocol && w.getFilterPoint() == filterPoint) chain.add(w);
        }
        // stable sort: equal orders keep their registration order
        chain.sort((a, b) -> Integer.compare(b.getOrder(), a.getOrder()));
        return chain.toArray(new FilterWrapper[chain.size()]);
    }

    // Runs the message's filters of that point. Returns STATUS_FILTER_SUCCESS when all passed it on,
    // STATUS_FILTER_END when one ended the point (the proxy then sends the message to its target descriptor, or
    // drops it when there is none) or asked for a redirect (attribute "redirect.url"), STATUS_FILTER_WAIT when one
    // suspended it, or the error status a filter returned.
    public StatusCodes doFilters(FilterPointName filterPoint, ProxyServiceContext psc) throws Exception {
        ProtocolName protocol = (psc instanceof SipProxyServiceContext) ? ProtocolName.SIP : ProtocolName.HTTP;
        StatusCodes status = run(getFilters(protocol, filterPoint), 0, psc);
        if (protocol == ProtocolName.SIP) countOutstanding(filterPoint, (SipProxyServiceContext) psc, status);
        return status;
    }

    private void countOutstanding(FilterPointName filterPoint, SipProxyServiceContext psc, StatusCodes status) {
        SIPMessage msg = psc.getMessage();
        String key = msg.getHeaderAsString(SIPMessage.HDR_CALL_ID) + " " + msg.getHeaderAsString("CSeq");
        if (filterPoint == FilterPointName.PROXY_REQUEST && msg.isRequest() && !msg.getMethod().equals("ACK")
                && (status == SipFilterStatusCode.STATUS_FILTER_SUCCESS || status == SipFilterStatusCode.STATUS_FILTER_END)
                && psc.getSipTargetDescriptor() != null && psc.getAttribute("redirect.url") == null) {
            SipTargetDescriptor target = psc.getSipTargetDescriptor();
            if (target.getServerName() == null) return; // no server's end point
            ServerConcurrencyTracker tracker = SipCoreFilterOps.getInstance().getServerConcurrencyTracker(
                target.getCellName(), null, target.getNodeName(), target.getServerName(), null);
            tracker.requestStarted();
            synchronized (outstanding) {
                outstanding.put(key, tracker);
            }
        } else if (filterPoint == FilterPointName.PROXY_RESPONSE_RECEIVED && !msg.isRequest() && msg.getResultCode() >= 200) {
            ServerConcurrencyTracker tracker;
            synchronized (outstanding) {
                tracker = outstanding.remove(key);
            }
            if (tracker != null) tracker.requestEnded();
        }
    }

    private StatusCodes run(final FilterWrapper[] chain, int start, final ProxyServiceContext psc) throws Exception {
        StatusCodes status = SipFilterStatusCode.STATUS_FILTER_SUCCESS;
        for (int i = start; i < chain.length; i++) {
            Object filter = chain[i].getFilter();
            if (filter instanceof SipDefaultFilter) {
                status = ((SipDefaultFilter) filter).doFilter((SipProxyServiceContext) psc);
            } else {
                status = ((HttpDefaultFilter) filter).doFilter((HttpProxyServiceContext) psc);
            }
            if (status == null) throw new IllegalStateException("filter " + chain[i].getName() + " returned no status");
            // a filter that set "redirect.url" has the proxy answer with a redirect: the point ends there
            if (status == SipFilterStatusCode.STATUS_FILTER_SUCCESS && psc.getAttribute("redirect.url") != null)
                status = SipFilterStatusCode.STATUS_FILTER_END;
            if (status == SipFilterStatusCode.STATUS_FILTER_SUCCESS) continue;
            if (status == SipFilterStatusCode.STATUS_FILTER_WAIT) {
                final int next = i + 1;
                psc.suspend(new Runnable() {
                    public void run() {
                        try {
                            FilterManagerService.this.run(chain, next, psc);
                        } catch (RuntimeException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new IllegalStateException("resumed filters failed", e);
                        }
                    }
                });
            }
            break;
        }
        psc.setFilterStatus(status);
        return status;
    }
}
