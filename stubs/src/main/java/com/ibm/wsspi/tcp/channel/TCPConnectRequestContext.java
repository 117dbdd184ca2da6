/* Stand-in for WebSphere's TCP connect request (com.ibm.wsspi.tcp.channel.TCPConnectRequestContext): where an
 * outbound connection goes, from where, and how long it may take. */
package com.ibm.wsspi.tcp.channel;

import java.net.InetSocketAddress;

public interface TCPConnectRequestContext {
    InetSocketAddress getRemoteAddress();

    InetSocketAddress getLocalAddress();

    int getConnectTimeout();
}
