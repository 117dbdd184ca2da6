/* Stand-in for WebSphere's proxy filter manager (com.ibm.wsspi.proxy.filter.FilterManager): the attribute slot
 * factory whose indexes the proxy service contexts use. */
package com.ibm.wsspi.proxy.filter;

import com.ibm.wsspi.util.WsMapFactory;

public interface FilterManager {
    WsMapFactory getWsMapFactory();
}
