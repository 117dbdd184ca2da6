/* Stand-in for WebSphere's proxy filter wrapper (com.ibm.wsspi.proxy.filter.FilterWrapper): a registered filter - its
 * context, name, class, protocol, filter point, order, properties and the filter object made from the class. */
package com.ibm.wsspi.proxy.filter;

import java.util.Map;

public class FilterWrapper {
    private final String contextName;
    private final String name;
    private final String className;
    private final String description;
    private final ProtocolName protocol;
    private final FilterPointName filterPoint;
    private final int order;
    private final Map properties;
    private final Object filter;

    FilterWrapper(String contextName, String name, String className, String description, ProtocolName protocol,
                  FilterPointName filterPoint, int order, Map properties, Object filter) {
        this.contextName = contextName;
        this.name = name;
        this.className = className;
        this.description = description;
        this.protocol = protocol;
        this.filterPoint = filterPoint;
        this.order = order;
        this.properties = properties;
        this.filter = filter;
    }

    public String getContextName() {
        return contextName;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public ProtocolName getProtocol() {
        return protocol;
    }

    public FilterPointName getFilterPoint() {
        return filterPoint;
    }

    public int getOrder() {
        return order;
    }

    public Map getProperties() {
        return properties;
    }

    public Object getFilter() {
        return filter;
    }

    public String toString() {
        return name + "(" + className + ", " + protocol + " " + filterPoint + " " + order + ")";
    }
}
