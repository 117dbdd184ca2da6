/*
 * Describes an outbound target built from cell, node and server names plus a CFEndPoint, without a
 * Server object behind it. It builds a path of the form cell/node/server/endpoint, which trace
 * output uses, and takes its protocol name and transport type from CfUtil. The outbound factory is
 * created lazily through getVCF, and reachability uses the same tenfold backoff from 50 ms to 60
 * s, driven by connectCallback. SIP data is kept in fields: the remote host and port start from
 * the endpoint but can be replaced by setters, and local endpoint info is chosen by protocol name
 * and cached after the first successful lookup.
 */
package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.ws.odc.nd.util.CfUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.proxy.util.sip.SipProxyEndpointInfo;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.dwlm.client.TargetDescriptorCallback;
import com.ibm.wsspi.dwlm.client.TargetServerApplication;
import com.ibm.wsspi.http.channel.outbound.HttpAddress;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor;
import com.ibm.wsspi.sip.channel.protocol.SIPUri;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;

import java.net.InetSocketAddress;

public class XdTargetDescriptor
                implements SipTargetDescriptor, HttpAddress
{
    public final static XdTargetDescriptor[] NO_DESCRIPTORS = new XdTargetDescriptor[0];

    private final static TraceComponent tc = TrUtil.register(XdTargetDescriptor.class);

    /**
     * Read once at class initialisation with a default of 10000; a non-numeric property value
     * makes class initialisation fail.
     */
    private static final int connectTimeout =
                                    Integer.parseInt(System.getProperty("com.ibm.ws.tcp.channel.connectTimeout", "10000"));

    /**
     * Backoff values are milliseconds: failures grow the wait 50, 500, 5000, 50000, and then hold
     * it at 60000.
     */
    private static final long MIN_WAIT = 50;
    private static final long MAX_WAIT = 60000;
    private static final long MULTIPLIER = 10;

    private final String cellName;
    private final String nodeName;
    private final String serverName;
    private final String serverPath;
    private final String path;
    private final String protocolName;
    private final int transportType;

    private final CFEndPoint cfEndPoint;
    private final ChannelFramework cf;
    private InetSocketAddress addr;
    /**
     * Volatile for the double-checked creation in getVirtualConnectionFactory.
     */
    private volatile VirtualConnectionFactory vcf = null;

    private boolean reachable = true;
    private long nextWait = MIN_WAIT;
    private long nextRetry;

    private Identity serverId = null;

    private int localInterfaceIndex = 0;

    public XdTargetDescriptor(String cn, String nn, String sn,
                              CFEndPoint endPoint)
                    throws Exception
    {
        this.cellName = cn;
        this.nodeName = nn;
        this.serverName = sn;
        this.cfEndPoint = endPoint;

        // Example: cell c1, node n1, server s1 and endpoint name ep1 give serverPath c1/n1/s1 and
        // path c1/n1/s1/ep1.
        this.serverPath = cn + "/" + nn + "/" + sn;
        this.path = this.serverPath + "/" + endPoint.getName();

        this.protocolName = CfUtil.getProtocolName(endPoint);
        this.transportType = CfUtil.getTransportType(endPoint);
        this.cf = RouteMgr.getInstance().getCF();
        // The remote socket address is fixed here and is not changed by setRemoteHostname or
        // setRemotePort.
        this.addr = new InetSocketAddress(endPoint.getAddress(), endPoint.getPort());

        // The initializers of remoteHostname and remotePort run before this constructor body even
        // though those fields are declared further down, so these assignments are the values that
        // remain.
        this.remoteHostname = endPoint.getAddress().getHostName();
        this.remotePort = endPoint.getPort();

        if (tc.isDebugEnabled()) Tr.debug(tc, "created TD for " + remoteHostname + ":" + remotePort + "/" + protocolName);
    }

    public String getName()
    {
        return this.cfEndPoint.getName();
    }

    public boolean isLocal()
    {
        return this.cfEndPoint.isLocal();
    }

    public String getCellName()
    {
        return this.cellName;
    }

    public String getNodeName()
    {
        return this.nodeName;
    }

    public String getServerName()
    {
        return this.serverName;
    }

    public String getServerPath()
    {
        return this.serverPath;
    }

    //---------------------------------------
    //  odr implementation
    //---------------------------------------

    /**
     * Outbound ODC.
     */

    public ODCNode getODCChannelChain()
    {
        // No ODC chain is offered for this target.
        return null;
    }

    //
    //  tcp implementation
    //

    public VirtualConnectionFactory getVirtualConnectionFactory()
    {
        // Only the first caller builds the factory. A failure leaves vcf null so a later call
        // retries, and checked exceptions are wrapped in RuntimeException.
        if (this.vcf == null)
        {
            synchronized (this)
            {
                if (this.vcf == null)
                {
                    try
                    {
                        this.vcf = this.getVCF();
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return this.vcf;
    }

    public TCPConnectRequestContext getConnectContext()
    {
        return this;
    }

    //
    // TargetDescriptorCallback
    //

    public void connectCallback(Exception e)
    {
        // Null means the connect succeeded; any exception marks the target down and lengthens the
        // wait.
        if (e == null) connectSuccess(); else connectFailure();
    }

    /**
     * TargetDescriptor
     */
    public void obtainRefCount()
    {
    }

    /**
     * TargetDescriptor
     */
    public boolean releaseRefCount()
    {
        // No reference count is kept, so release always returns false.
        return false;
    }

    /**
     * TargetDescriptor
     */
    public void setRefCountCallback(TargetDescriptorCallback f,
                                    Object listenerKey)

    {
    }

    /**
     * HttpAddress
     */
    public TargetServerApplication getTargetServerApplication(String contextPath)
    {
        return null;
    }

    /**
     * HttpAddress
     */
    public String getHostname()
    {
        return null;
    }

    /**
     * HttpAddress
     */
    public boolean isForwardProxy()
    {
        return false;
    }

    /**
     * HttpAddress
     */
    public InetSocketAddress getLocalAddress()
    {
        return null;
    }

    /**
     * HttpAddress
     */
    public InetSocketAddress getRemoteAddress()
    {
        return addr;
    }

    /**
     * HttpAddress
     */
    public int getConnectTimeout()
    {
        return XdTargetDescriptor.connectTimeout;
    }

    /**
     * HttpAddress
     *
     * Debug || Trace mode dumps
     */

    public String getDebugInfo()
    {
        StringBuffer sb = new StringBuffer("\n");

        if (reachable)
        {
            sb.append("Available Server: ").append(this.serverName).append("\n");
            sb.append("Protocol        : ").append(this.cfEndPoint.getName()).append("\n");
            // Only reached while reachable; this may trigger chain creation and throw. Ordinal 0
            // prints InBound.
            sb.append("FlowType        : ").append(this.getVirtualConnectionFactory().getType().getOrdinal() == 0 ? "InBound" : "OutBound").append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds the outbound chain, applies default channel properties and returns its factory.
     */
    private VirtualConnectionFactory getVCF() throws Exception
    {
        // Each channel of the outbound chain first receives properties from a global template
        // named for its factory class, then from a template named for this endpoint and factory
        // class; whichever templates are missing are skipped.
        ChainData chain = this.cfEndPoint.createOutboundChain();
        ChannelData[] cds = chain.getChannelList();
        for (int i = 0; i < cds.length; i++)
        {
            Class cfType = cds[i].getFactoryType();
            String curChannel = cds[i].getName();
            if (tc.isDebugEnabled()) Tr.debug(tc, "channelName=" + curChannel);
            ChannelData cd = this.cf.getChannel("DefaultOutboundChannelForChannel_" + cfType.getName());
            if (cd != null)
            {
                if (tc.isDebugEnabled()) Tr.debug(tc, "updating global properties");
                this.cf.updateAllChannelProperties(curChannel, cd.getPropertyBag());
            }
            cd = this.cf.getChannel("DefaultOutboundChannelForChain_" + this.cfEndPoint.getName() +
                                    "_ChannelType_" + cfType.getName());
            if (cd != null)
            {
                if (tc.isDebugEnabled()) Tr.debug(tc, "updating chain specific properties");
                this.cf.updateAllChannelProperties(curChannel, cd.getPropertyBag());
            }
        }
        ((ChannelFrameworkService) this.cf).prepareEndPoint(this.cfEndPoint);
        VirtualConnectionFactory vcFactory = null;
        if (this.cfEndPoint.isSSLEnabled())
        {
            vcFactory = this.cfEndPoint.getOutboundVCFactory(
                                                             RouteMgr.getInstance().getOutboundSSLProperties(), true);
        } else
        {
            vcFactory = this.cfEndPoint.getOutboundVCFactory();
        }

        return vcFactory;
    }

    public boolean isReachable()
    {
        // Reachable targets return true without locking. Otherwise the first caller at or after
        // nextRetry gets a single trial and moves nextRetry on by nextWait. For example, after a
        // failure at t with a wait of 500, a call at t+700 returns true and sets nextRetry to
        // t+1200.
        if (reachable)
        {
            if (tc.isDebugEnabled()) Tr.debug(tc, "is reachable: " + this.path);
            return true;
        }

        long now = System.currentTimeMillis();

        synchronized (this)
        {
            if (now >= this.nextRetry)
            {
                this.nextRetry = now + this.nextWait;
                if (tc.isDebugEnabled()) Tr.debug(tc, "try to reach: " + this.path);
                return true;
            }
        }

        if (tc.isDebugEnabled()) Tr.debug(tc, "is NOT reachable: " + this.path);

        return false;
    }

    public synchronized void connectSuccess()
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "connectSuccess", this.path);
        // The wait returns to MIN_WAIT only when the target changes from down to up.
        if (!reachable)
        {
            if (tc.isDebugEnabled()) Tr.debug(tc, "marking reachable: ", this.path);
            reachable = true;
            nextWait = MIN_WAIT;
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "connectSuccess", this.path);
    }

    public synchronized void connectFailure()
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "connectFailure", this.path);
        // Every failure grows the wait, even one that follows a trial while the target is already
        // down.
        reachable = false;
        calculateNextRetry();
        if (tc.isEntryEnabled()) Tr.exit(tc, "connectFailure", this.path);
    }

    private synchronized void calculateNextRetry()
    {
        // Multiplied by 10 and capped, so 5000 becomes 50000 and 50000 becomes 60000.
        nextWait = Math.min(MAX_WAIT, nextWait * MULTIPLIER);
        nextRetry = System.currentTimeMillis() + nextWait;
        if (tc.isDebugEnabled()) Tr.debug(tc, "nextWait=" + nextWait + "; nextRetry=" + nextRetry);
    }

    //------------------- SIP support

    private int localPort = 0;
    private String localHostname = null;
    /**
     * Cached once found; a null result from the lookup is not cached, so the next call asks again.
     */
    private SipProxyEndpointInfo localInfo = null;

    /**
     * Seeded by the constructor from the CFEndPoint and replaceable through the setters.
     */
    private int remotePort = 0;
    private String remoteHostname = "";
    private String logicalServerName = null;

    public int getTransportType()
    {
        return this.transportType;
    }

    public String getLocalHostname()
    {
        // Looked up only while null, so a value from setLocalHostname is kept, and setting null
        // forces a fresh lookup.
        if (this.localHostname == null)
        {

            SipProxyEndpointInfo info = getLocalEndpointInfo();
            if (null != info)
            {
                this.localHostname = info.getHostname();
                if (tc.isDebugEnabled()) Tr.debug(tc, "getLocalHostname set to " + this.localHostname + " for " + this);
            }
        }
        if (tc.isDebugEnabled()) Tr.debug(tc, "getLocalHostname is " + this.localHostname + " for " + this);
        return this.localHostname;
    }

    public int getLocalPort()
    {
        // A port of 0 means unresolved, so an explicit setLocalPort(0) makes the next call look
        // the port up again.
        if (this.localPort == 0)
        {

            SipProxyEndpointInfo info = getLocalEndpointInfo();
            if (null != info)
            {
                this.localPort = info.getPort();
                if (tc.isDebugEnabled()) Tr.debug(tc, "getLocalPort set to " + this.localPort + " for " + this);
            }
        }
        if (tc.isDebugEnabled()) Tr.debug(tc, "getLocalPort is " + this.localPort + " for " + this);
        return this.localPort;
    }

    private SipProxyEndpointInfo getLocalEndpointInfo()
    {
        if (localInfo == null)
        {
            // The protocol name decides the local endpoint: sip uses TCP, sips uses TLS and sipu
            // uses UDP. Any other name throws on every call because nothing is cached.
            if (protocolName.equals("sip"))
            {
                localInfo = SipProxyEndpointInfo.getTCPEndpointInfo();
            } else if (protocolName.equals("sips"))
            {
                localInfo = SipProxyEndpointInfo.getTLSEndpointInfo();
            } else if (protocolName.equals("sipu"))
            {
                localInfo = SipProxyEndpointInfo.getUDPServerEndpointInfo();
            } else
            {
                throw new IllegalArgumentException("unknown protocol: " + protocolName);
            }
        }
        return localInfo;
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor#getRemoteHostname()
     */
    public String getRemoteHostname()
    {
        return remoteHostname;
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor#getRemotePort()
     */
    public int getRemotePort()
    {
        return remotePort;
    }

    public SIPUri getSipUri()
    {
        return null;
    }

    /**
     * @return true indicates that this TD is Server-bound.
     */
    public boolean isServerBound()
    {
        return true;
    }

    public void setLocalHostname(String hostname)
    {
        this.localHostname = hostname;
        if (tc.isDebugEnabled()) Tr.debug(tc, "setLocalHostname to " + hostname + " for " + this);
    }

    public void setLocalPort(int port)
    {
        this.localPort = port;
        if (tc.isDebugEnabled()) Tr.debug(tc, "setLocalPort to " + port + " for " + this);
    }

    public void setRemoteHostname(String hostname)
    {
        // Changes only what getRemoteHostname returns; getRemoteAddress still gives the address
        // fixed at construction.
        this.remoteHostname = hostname;
    }

    public void setRemotePort(int port)
    {
        // Changes only what getRemotePort returns, not the socket address used for connecting.
        this.remotePort = port;
    }

    public String getLogicalServerName()
    {
        // Null until setLogicalServerName is called.
        return logicalServerName;
    }

    public void setLogicalServerName(String logicalServerName)
    {
        this.logicalServerName = logicalServerName;
    }

    public void setServerId(Identity id)
    {
        serverId = id;
    }

    public Identity getServerId()
    {
        // Null until setServerId is called.
        return serverId;
    }

    /**
     * Zero means the "default".
     */
    public int getLocalInterfaceIndex()
    {
        return this.localInterfaceIndex;
    }

    public void setLocalInterfaceIndex(int i)
    {
        this.localInterfaceIndex = i;
    }
}
