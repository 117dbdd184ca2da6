/* Stand-in for WebSphere's SIP proxy service context (com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext): one SIP
 * message as the proxy received it - the message, the transport (0 UDP, 1 TCP, 2 TLS), the address and port it came
 * from, whether it came on a connection from an application server - and the SIP target descriptor set by filters. */
package com.ibm.wsspi.proxy.filter.sip;

import com.ibm.wsspi.dwlm.client.TargetDescriptor;
import com.ibm.wsspi.proxy.filter.ProxyServiceContext;
import com.ibm.wsspi.sip.channel.SIPMessage;
import com.ibm.wsspi.util.WsMapFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SipProxyServiceContext extends ProxyServiceContext {
    private final SIPMessage message;
    private final int transportType;
    private final InetSocketAddress client;
    private final boolean serverConnection;

    // wsMapFactory: the filter manager's; the message's remote address becomes the client address unless set
    public SipProxyServiceContext(WsMapFactory wsMapFactory, SIPMessage message, int transportType,
                                  InetSocketAddress client, boolean serverConnection) {
        super(wsMapFactory);
        if (transportType < 0 || transportType > 2) throw new IllegalArgumentException("transport type " + transportType);
        this.message = message;
        this.transportType = transportType;
        this.client = client;
        this.serverConnection = serverConnection;
        if (message.getRemoteAddress() == null) message.setRemoteAddress(client);
    }

    public SIPMessage getMessage() {
        return message;
    }

    public int getTransportType() {
        return transportType;
    }

    public InetAddress getClientAddr() {
        return client.getAddress();
    }

    public int getClientPort() {
        return client.getPort();
    }

    public boolean isServerConnection() {
        return serverConnection;
    }

    // the target descriptor when it is a SIP one, else null
    public SipTargetDescriptor getSipTargetDescriptor() {
        TargetDescriptor td = getTargetDescriptor();
        return (td instanceof SipTargetDescriptor) ? (SipTargetDescriptor) td : null;
    }

    public String toString() {
        return "SipProxyServiceContext[" + message + " from " + client + "]";
    }
}
