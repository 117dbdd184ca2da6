/* Stand-in for WebSphere's proxy filter points (com.ibm.wsspi.proxy.filter.FilterPointName): where in the handling of
 * a message the proxy runs a set of filters. */
package com.ibm.wsspi.proxy.filter;

public final class FilterPointName {
    public static final FilterPointName REQUEST_RECEIVED = new FilterPointName("REQUEST_RECEIVED");
    public static final FilterPointName PROXY_REQUEST = new FilterPointName("PROXY_REQUEST");
    public static final FilterPointName PROXY_RESPONSE_RECEIVED = new FilterPointName("PROXY_RESPONSE_RECEIVED");
    public static final FilterPointName RESPONSE_SENT = new FilterPointName("RESPONSE_SENT");

    private final String name;

    private FilterPointName(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
