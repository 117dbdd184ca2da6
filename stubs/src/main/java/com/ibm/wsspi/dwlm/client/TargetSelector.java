/* Stand-in for WebSphere's DWLM target selector (com.ibm.wsspi.dwlm.client): what picks the target of a request; XD's
 * is com.ibm.ws.xd.dwlm.client.XDTargetSelectorImpl. */
package com.ibm.wsspi.dwlm.client;

public interface TargetSelector {
}
