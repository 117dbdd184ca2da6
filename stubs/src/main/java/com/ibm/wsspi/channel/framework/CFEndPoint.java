/* Stand-in for WebSphere's channel framework end point (com.ibm.wsspi.channel.framework.CFEndPoint): where an inbound
 * chain listens (name, address, port), the protocol its chain carries (e.g. sipu, sip, sips, http, https), whether it
 * uses SSL and whether it lives in this process; it builds the outbound chain and connection factory that reach it.
 * Serializable: ODRs ship their SIP end points to each other. */
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Map;

public class CFEndPoint implements Serializable {
    private final String name;
    private final InetAddress address;
    private final int port;
    private final String protocol;
    private final boolean sslEnabled;
    private final boolean local;
    private transient VirtualConnectionFactory outboundVCFactory;

    public CFEndPoint(String name, InetAddress address, int port, String protocol, boolean sslEnabled, boolean local) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.protocol = protocol;
        this.sslEnabled = sslEnabled;
        this.local = local;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isSSLEnabled() {
        return sslEnabled;
    }

    public boolean isLocal() {
        return local;
    }

    public String getOutboundChainName() {
        return "Outbound_" + name;
    }

    // the outbound chain that connects to this end point
    public ChainData createOutboundChain() {
        return new ChainData(getOutboundChainName(), FlowType.OUTBOUND, new ChannelData[0]);
    }

    public synchronized VirtualConnectionFactory getOutboundVCFactory() {
        if (outboundVCFactory == null) {
            outboundVCFactory = new VirtualConnectionFactory(getOutboundChainName(), FlowType.OUTBOUND, null);
        }
        return outboundVCFactory;
    }

    // for an SSL chain: a factory using these SSL properties; overwriteExisting replaces one made before
    public synchronized VirtualConnectionFactory getOutboundVCFactory(Map sslProperties, boolean overwriteExisting) {
        if (outboundVCFactory == null || overwriteExisting) {
            outboundVCFactory = new VirtualConnectionFactory(getOutboundChainName(), FlowType.OUTBOUND, sslProperties);
        }
        return outboundVCFactory;
    }

    public String toString() {
        return name + "[" + (address == null ? "?" : address.getHostAddress()) + ":" + port + "/" + protocol + "]";
    }
}
