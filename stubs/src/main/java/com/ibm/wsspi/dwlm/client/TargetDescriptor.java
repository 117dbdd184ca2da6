/* Stand-in for WebSphere's DWLM target descriptor (com.ibm.wsspi.dwlm.client.TargetDescriptor): where the proxy sends a
 * request - the target server, its channel chain and the connection factory and context that reach it - with a
 * reference count while connections use it. */
package com.ibm.wsspi.dwlm.client;

import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;

public interface TargetDescriptor {
    boolean isLocal();

    String getCellName();

    String getNodeName();

    String getServerName();

    ODCNode getODCChannelChain();

    VirtualConnectionFactory getVirtualConnectionFactory();

    TCPConnectRequestContext getConnectContext();

    // the outcome of a connection attempt: null on success
    void connectCallback(Exception connectException);

    void obtainRefCount();

    // true when the last reference is gone
    boolean releaseRefCount();

    void setRefCountCallback(TargetDescriptorCallback callback, Object callbackParam);

    TargetServerApplication getTargetServerApplication(String applicationName);

    String getDebugInfo();
}
