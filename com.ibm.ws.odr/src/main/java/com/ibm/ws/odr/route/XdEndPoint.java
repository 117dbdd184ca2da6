/*
 * Represents one server endpoint as a routing target for TCP, HTTP and SIP outbound traffic, and
 * registers itself with its owning Server under its protocol index. Server-level questions such as
 * weight, maintenance mode, cluster path, selectability and admission control are forwarded to
 * that Server. getVirtualConnectionFactory builds the outbound channel chain lazily, once, through
 * getVCF, after copying in default channel properties. Connection results reach connectCallback,
 * which drives connectSuccess or connectFailure. isReachable reads the resulting state and, while
 * the endpoint is down, lets a trial connection through only after a wait that grows tenfold per
 * failure from 50 ms up to 60 s.
 */
package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.util.ProtocolMap;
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
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor;
import com.ibm.wsspi.sip.channel.protocol.SIPUri;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;

import java.net.InetSocketAddress;

/**
 * TargetDescriptor for a server endpoint (TCP, HTTP, SIP).
 *
 */
public class XdEndPoint extends XdClusterMember
                                implements SipTargetDescriptor, HttpAddress
{
    /**
     * Shared zero-length array, so callers can return an empty result without allocating;
     * NO_ENDPOINTS is another zero-length array of the same type.
     */
    public final static XdEndPoint[] NO_DESCRIPTORS = new XdEndPoint[0];

    private final static TraceComponent tc = TrUtil.register(XdEndPoint.class);

    public static final XdEndPoint[] NO_ENDPOINTS = new XdEndPoint[0];

    /**
     * Read once when the class is initialised, defaulting to 10000 when the system property is
     * absent; a non-numeric value makes parseInt throw and class initialisation fail.
     */
    private static final int connectTimeout =
                                    Integer.parseInt(System.getProperty("com.ibm.ws.tcp.channel.connectTimeout", "10000"));

    /**
     * The backoff constants are milliseconds, since they are added to System.currentTimeMillis();
     * successive failures give waits of 500, 5000, 50000 and then 60000, because the result is
     * capped at MAX_WAIT.
     */
    private static final long MIN_WAIT = 50;
    private static final long MAX_WAIT = 60000;
    private static final long MULTIPLIER = 10;

    private final RouteMgr routeMgr = RouteMgr.getInstance();
    private final String path;
    private final Server server;

    private final String protocol;
    private final int protocolIndex;
    private final CFEndPoint endpoint;
    private final ChannelFramework cf;
    private InetSocketAddress addr = null;
    /**
     * Volatile so the double-checked lazy creation in getVirtualConnectionFactory publishes a
     * fully built factory to threads that skip the lock.
     */
    private volatile VirtualConnectionFactory vcf = null;
    private int localInterfaceIndex = 0;

    /**
     * Every endpoint starts out reachable; nextRetry matters only after connectFailure has set
     * reachable to false and given it a value.
     */
    private boolean reachable = true;
    private long nextWait = MIN_WAIT;
    private long nextRetry;

    private Identity serverId = null;

    public XdEndPoint(String diPath,
                      CFEndPoint ep,
                      String proto,
                      Server server)
                    throws Exception
    {
        // The name passed up is the canonical host name, port and protocol in the form
        // host:port/proto. getCanonicalHostName may perform a reverse lookup while the object is
        // being built.
        super(ep.getAddress().getCanonicalHostName() + ":" + ep.getPort() + "/" + proto);
        this.path = diPath;
        this.server = server;
        this.protocol = proto;
        this.protocolIndex = ProtocolMap.getProtocolIndex(proto);
        this.endpoint = ep;
        this.cf =  RouteMgr.getInstance().getCF();
        addr = new InetSocketAddress(ep.getAddress(), ep.getPort());
        // Registration with the Server comes last, so every field is already assigned before the
        // Server can hand this endpoint to anyone else.
        server.setXdEndPoint(ProtocolMap.getProtocolIndex(proto), this);

    }

    public String getPath()
    {
        return this.path;
    }

    @Override
    public String getName()
    {
        return this.endpoint.getName();
    }

    public Server getServer()
    {
        return this.server;
    }

    public boolean isLocal()
    {
        return this.endpoint.isLocal();
    }

    public String getCellName()
    {
        return this.server.getCellName();
    }

    public String getNodeName()
    {
        return this.server.getNodeName();
    }

    public String getServerName()
    {
        return this.server.getName();
    }

    @Override
    public String getServerPath()
    {
        return this.server.getPath();
    }

    @Override
    public int getWeight()
    {
        return this.server.getWeight();
    }

    @Override
    public int getCurExec(XdServiceContextImpl context)
    {
        return this.server.getCurExec(context);
    }

    @Override
    public String getProtocol()
    {
        return this.protocol;
    }

    public int getProtocolIndex()
    {
        return this.protocolIndex;
    }

    @Override
    public String getClusterPath()
    {
        String clusterPath = this.server.getClusterPath();
        if (tc.isDebugEnabled()) Tr.debug(tc, "getClusterPath: endpoint=" + this + ", cluster=" + clusterPath);
        return clusterPath;
    }

    @Override
    public String[] getModulePaths()
    {
        return this.server.getModulePaths();
    }

    @Override
    public String getNodeMaintenanceMode()
    {
        return this.server.getNode().getMaintenanceMode();
    }

    @Override
    public String getServerMaintenanceMode()
    {
        return this.server.getMaintenanceMode();
    }

    public void updateMembership() throws Exception
    {
        // Delegates to RouteMgr, passing this endpoint so the manager can refresh its cluster
        // membership.
        routeMgr.updateMembership(this);
    }
    //-------------------------------
    //  odr implementation
    //-------------------------------

    /**
     * Outbound ODC.
     */

    public ODCNode getODCChannelChain()
    {
        // Returns null, so this endpoint supplies no ODC channel chain.
        return null;
    }

    //
    //  tcp implementation
    //

    public VirtualConnectionFactory getVirtualConnectionFactory()
    {
        // Double-checked locking: only the first caller builds the factory. If getVCF throws, vcf
        // stays null and the next call tries again. Checked exceptions are wrapped because this
        // method declares none.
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
        // The endpoint is its own TCP connect context, which supplies getRemoteAddress,
        // getLocalAddress and getConnectTimeout to the connector.
        return this;
    }

    //
    // TargetDescriptorCallback
    //

    public void connectCallback(Exception e)
    {
        // A null exception means the connect succeeded; any non-null exception counts as a failure
        // and extends the backoff.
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
        // Reference counting is not kept here, so release never reports that the last reference is
        // gone.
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
        // Fixed at construction from the CFEndPoint's address and port.
        return addr;
    }

    /**
     * HttpAddress
     */
    public int getConnectTimeout()
    {
        return XdEndPoint.connectTimeout;
    }

    /**
     * HttpAddress
     *
     * Debug || Trace mode dumps
     */

    public String getDebugInfo()
    {
        // When the endpoint is unreachable, only a newline comes back. Otherwise the FlowType line
        // calls getVirtualConnectionFactory, which may build the chain and can throw
        // RuntimeException. An ordinal of 0 is shown as InBound and anything else as OutBound.
        StringBuffer sb = new StringBuffer("\n");

        if (reachable)
        {
            sb.append("Available Server: ").append(server.getName()).append("\n");
            sb.append("Protocol        : ").append(endpoint.getName()).append("\n");
            sb.append("FlowType        : ").append(getVirtualConnectionFactory().getType().getOrdinal() == 0 ? "InBound" : "OutBound").append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds the outbound chain, applies default channel properties and returns its factory.
     */
    private VirtualConnectionFactory getVCF() throws Exception
    {
        // For each channel in the new outbound chain, two optional template channels are looked up
        // by name: first a global one keyed by factory class, then one keyed by this endpoint's
        // chain name and factory class. When both exist, the chain-specific property bag is
        // applied second.
        ChainData chain = this.endpoint.createOutboundChain();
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
            cd = this.cf.getChannel("DefaultOutboundChannelForChain_" + this.endpoint.getName() +
                                    "_ChannelType_" + cfType.getName());
            if (cd != null)
            {
                if (tc.isDebugEnabled()) Tr.debug(tc, "updating chain specific properties");
                this.cf.updateAllChannelProperties(curChannel, cd.getPropertyBag());
            }
        }
        ((ChannelFrameworkService) this.cf).prepareEndPoint(this.endpoint);
        VirtualConnectionFactory vcFactory = null;
        // SSL endpoints get a factory built with RouteMgr's outbound SSL properties; the others
        // get a plain factory.
        if (this.endpoint.isSSLEnabled())
        {
            vcFactory = this.endpoint.getOutboundVCFactory(
                                                           RouteMgr.getInstance().getOutboundSSLProperties(), true);
        } else
        {
            vcFactory = this.endpoint.getOutboundVCFactory();
        }

        return vcFactory;
    }

    @Override
    public boolean isSelectableForAffinity()
    {
        return this.server.isSelectableForAffinity();
    }

    @Override
    public boolean isSelectableForLoadBalancing()
    {
        return this.server.isSelectableForLoadBalancing();
    }

    /**
     * A reachable endpoint returns true without locking. A down endpoint returns true once per
     * wait window: the first caller at or after nextRetry pushes nextRetry forward by nextWait, so
     * concurrent callers see false. For example, after one failure at time t, nextWait is 500; a
     * call at t+600 returns true and sets nextRetry to t+1100.
     */
    public boolean isReachable()
    {
        if (reachable)
        {
            if (tc.isDebugEnabled()) Tr.debug(tc, "is reachable: " + this.name);
            return true;
        }

        long now = System.currentTimeMillis();

        synchronized (this)
        {
            if (now >= this.nextRetry)
            {
                this.nextRetry = now + this.nextWait;
                if (tc.isDebugEnabled()) Tr.debug(tc, "try to reach: " + this.name);
                return true;
            }
        }

        if (tc.isDebugEnabled()) Tr.debug(tc, "is NOT reachable: " + this.name);

        return false;
    }

    /**
     * The wait is reset to MIN_WAIT only on the transition from unreachable to reachable, so
     * repeated successes do nothing.
     */
    public synchronized void connectSuccess()
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "connectSuccess", this.name);
        if (!reachable)
        {
            if (tc.isDebugEnabled()) Tr.debug(tc, "marking reachable: ", this.name);
            reachable = true;
            nextWait = MIN_WAIT;
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "connectSuccess", this.name);
    }

    /**
     * Each failure, including one on a trial connection while already down, multiplies the wait
     * again.
     */
    public synchronized void connectFailure()
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "connectFailure", this.name);
        reachable = false;
        calculateNextRetry();
        if (tc.isEntryEnabled()) Tr.exit(tc, "connectFailure", this.name);
    }

    /**
     * Example: starting from 50, failures produce 500, 5000, 50000 and then 60000, where the wait
     * stays; nextRetry is measured from the moment of failure.
     */
    private synchronized void calculateNextRetry()
    {
        nextWait = Math.min(MAX_WAIT, nextWait * MULTIPLIER);
        nextRetry = System.currentTimeMillis() + nextWait;
        if (tc.isDebugEnabled()) Tr.debug(tc, "nextWait=" + nextWait + "; nextRetry=" + nextRetry);
    }

    //---- Sip channel support

    private int localPort = 0;
    private String localHostname = null;

    /**
     * The protocol index doubles as the SIP transport type decoded by getLocalEndpointInfo.
     */
    public int getTransportType()
    {
        return this.protocolIndex;
    }

    public String getLocalHostname()
    {
        // Resolved lazily. If no endpoint info is available, the field stays null and the lookup
        // is repeated on the next call.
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
        // A port of 0 triggers the lookup, so a resolved port of 0 would be looked up again on
        // every call.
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

    // transport type: 1 = TCP, 2 = TLS, 0 = UDP
    private SipProxyEndpointInfo getLocalEndpointInfo()
    {
        SipProxyEndpointInfo info = null;

        if (getTransportType() == 1)
        {
            info = SipProxyEndpointInfo.getTCPEndpointInfo();
        } else if (getTransportType() == 2)
        {
            info = SipProxyEndpointInfo.getTLSEndpointInfo();
        } else if (getTransportType() == 0)
        {
            info = SipProxyEndpointInfo.getUDPServerEndpointInfo();
        } else
        {
            // Any index other than 0, 1 or 2 throws here, and the exception surfaces from
            // getLocalHostname or getLocalPort; nothing is cached, so each call looks the info up
            // afresh.
            throw new IllegalArgumentException("invalid transport type: " + getTransportType());
        }

        return info;
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor#getRemoteHostname()
     */
    public String getRemoteHostname()
    {
        // Uses getHostName on the endpoint address, which can differ from the canonical name used
        // in this endpoint's own name.
        return this.endpoint.getAddress().getHostName();
    }

    /* (non-Javadoc)
     * @see com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor#getRemotePort()
     */
    public int getRemotePort()
    {
        return this.endpoint.getPort();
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
    }

    public void setLocalPort(int port)
    {
        this.localPort = port;
    }

    /**
     * Remote host and port are read from the CFEndPoint on every call, so there is no field to
     * update.
     */
    public void setRemoteHostname(String hostname)
    {
        // intentionally does nothing
    }

    public void setRemotePort(int port)
    {
        // intentionally does nothing
    }

    public String getLogicalServerName()
    {
        // No logical server name is held, so this always returns null.
        return null;
    }

    /**
     * Forward call to server object.
     */
    @Override
    public AdmissionControl getAdmissionControl()
    {
        return this.server.getAdmissionControl();
    }

    /**
     * Forward call to server object.
     */
    @Override
    public void incrementAdmissionControlPermitCount()
    {
        this.server.incrementAdmissionControlPermitCount();
    }

    /**
     * Forward call to server object.
     */
    @Override
    public void incrementAdmissionControlRejectCount()
    {
        this.server.incrementAdmissionControlRejectCount();
    }

    /**
     * Zero means the "default".
     */
    public int getLocalInterfaceIndex()
    {
        return localInterfaceIndex;
    }

    public void setLocalInterfaceIndex(int i)
    {
        localInterfaceIndex = i;
    }

    public void setServerId(Identity id)
    {
        serverId = id;
    }

    /**
     * Null until setServerId has been called.
     */
    public Identity getServerId()
    {
        return serverId;
    }
}
