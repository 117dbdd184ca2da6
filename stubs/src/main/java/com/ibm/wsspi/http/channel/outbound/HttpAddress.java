/* Stand-in for WebSphere's outbound HTTP address (com.ibm.wsspi.http.channel.outbound.HttpAddress): a TCP connect
 * request with the target's host name and whether it is a forward proxy. */
package com.ibm.wsspi.http.channel.outbound;

import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;

public interface HttpAddress extends TCPConnectRequestContext {
    String getHostname();

    boolean isForwardProxy();
}
