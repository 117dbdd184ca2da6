/*
 * Publishes this SIP proxy's UDP, TCP and TLS addresses to WebSphere cluster services, so that
 * members of the configured SIP clusters can find it. Each target cluster is joined, and each
 * known address is stored as member-scoped data under the local member identity. Each cluster's
 * "listening" address, taken from the IP sprayer settings or else from the proxy endpoint, is
 * stored as cluster-scoped data. Entry is through odrAddCluster or setSipProxyConfig. Addresses
 * found later through the public publish*EndpointInfo methods go to every cluster already recorded
 * in clusterIds. Values that are not ready yet are retried on a shared daemon timer, so static
 * state is read and written from both the caller's thread and the timer thread.
 */
package com.ibm.ws.odr.sip.ucf;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.proxy.util.sip.SipProxyEndpointInfo;
import com.ibm.wsspi.cluster.ClusterManagement;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.ClusterMemberService;
import com.ibm.wsspi.cluster.ClusterService;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.cluster.NoClusterDefinedException;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;
import com.ibm.wsspi.odc.ODCTree;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.proxy.config.ProxyConfig;
import com.ibm.wsspi.proxy.config.ProxyConfigService;
import com.ibm.wsspi.proxy.config.sip.SipProxyConfig;
import com.ibm.wsspi.proxy.config.sip.SipRoutingRule;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * This class will publish endpoint information to the cluster.
 */
public class UcfEndpointPublisher {

	static final TraceComponent tc = TrUtil.register(UcfEndpointPublisher.class);

	// Constants
	private static final String TCP_ADDRESS = "TCPAddress";
	private static final String UDP_ADDRESS = "UDPAddress";
	private static final String TLS_ADDRESS = "TLSAddress";

	/**
	 * Limit on PublishTask reschedules before the listening addresses are published with whatever
	 * values are at hand.
	 */
	protected static final int maxRetries = 10;
	/**
	 * Set only after init succeeds; if a required service is missing, init throws first and runs
	 * again on the next odrAddCluster.
	 */
	protected static boolean initialized = false;
	protected static int numRetries = 0;
	/**
	 * Counts publishEndpoints retries and is never reset, so the limit of 301 rescheduled retries
	 * holds for the life of the process.
	 */
	protected static int numPublishEndpointRetries = 0;
	
	// Member variables
	static InetSocketAddress udpServerEndpointAddress = null;
	/**
	 * These three addresses stay null until discovered; non-null means already published, so
	 * publishEndpoints skips that transport.
	 */
	static InetSocketAddress tcpServerEndpointAddress = null;
	static InetSocketAddress tlsServerEndpointAddress = null;
	/**
	 * Filled by getClusterListeningAddresses from the sprayer config or the endpoint fallback, and
	 * read later by publishAllClusterListeningAddresses.
	 */
	static String udpClusterListeningHostname = null;
	static String tcpClusterListeningHostname = null;
	static String tlsClusterListeningHostname = null;
	static int udpClusterListeningPort = 0;
	static int tlsClusterListeningPort = 0;
	static int tcpClusterListeningPort = 0;
	/**
	 * May be injected through setClusterMemberService before init; init looks the service up only
	 * when it is still null.
	 */
	private static ClusterMemberService clusterMemberService = null;

	private static final ClusterService clusterService = ClusterServiceFactory.getClusterService();
	private static final ClusterManagement clusterManagement = ClusterManagementFactory.getClusterManagement();
	
	private static ProxyConfig proxyConfig = null;
	/**
	 * Names of clusters already published to, written by both entry points; every later-discovered
	 * endpoint address and every PublishTask run targets this whole list.
	 */
	static Vector clusterIds = new Vector();
	static String cellName = null;
	
	private static final String TYPE = "TYPE";
	/**
	 * Property key whose value picks which data entry (transport or listening address) an identity
	 * names.
	 */
	private static final String TRANSPORT_ADDRESS = "dataId";
	
	private static final String CLUSTER_TYPE = "SipProxy";
	
	private static ODCTree tree = TargetTree.getTree();

	/**
	 * Guards odrAddCluster only; setSipProxyConfig checks clusterIds instead.
	 */
	private static Set publishedClusterNames = new HashSet();
	private static XDODCHelper odc = null;

	// runs the retries of the publish tasks
	private static final Timer timer = new Timer("UcfEndpointPublisher", true);

	/**
	 * Runs init, then publishes to this one cluster unless it was already added here. Member
	 * addresses go out at once; listening addresses go out now, or ten seconds later through
	 * PublishTask if some transport has no host yet.
	 */
	public static void odrAddCluster (String clusterName) throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "odrAddCluster - " + clusterName);
		init();
		if (publishedClusterNames.contains(clusterName)) {
			if (tc.isEntryEnabled())
				Tr.exit(tc, "odrAddCluster - already published");
			return;
		}
		if (tc.isDebugEnabled())
			Tr.debug(tc, "adding cluster " + clusterName);
		Vector clusterNames = new Vector();
		clusterNames.add(clusterName);
		publishAllAddresses(clusterNames);
		// Reads the SIP config from proxyConfig, which init guarantees is non-null at this point.
		if (getClusterListeningAddresses(proxyConfig.getSipProxyConfig()))
			publishAllClusterListeningAddresses(clusterNames);
		else {
			PublishTask t = new PublishTask();
			timer.schedule(t, 10000);
		}
		
		// The cluster is recorded only after publishing, so endpoints discovered during this call
		// are not also sent here through clusterIds.
		clusterIds.addAll (clusterNames);
		publishedClusterNames.add(clusterName);
		
		if (tc.isEntryEnabled())
			Tr.exit(tc, "odrAddCluster - published");
	}
	
	/**
	 * Once-only setup: resolves the cluster member and proxy config services and starts endpoint
	 * discovery. It throws if either service is missing from WsServiceRegistry.
	 */
	private static void init() throws Exception {
		if (initialized)
			return;
		if (tc.isEntryEnabled())
			Tr.entry(tc, "init");
		
		odc = XDODCHelper.getXdInstance();
		
		if (clusterMemberService == null) {
			clusterMemberService = (ClusterMemberService) WsServiceRegistry.getService(UcfEndpointPublisher.class,
					ClusterMemberService.class);
			if (clusterMemberService == null)
				throw new Exception("ClusterMemberService not found");
		}
		
		if (proxyConfig == null) {
			ProxyConfigService proxyConfigService = (ProxyConfigService) WsServiceRegistry.getService(UcfEndpointPublisher.class,
					ProxyConfigService.class);
			if (proxyConfigService == null)
				throw new Exception("ProxyConfigService not found");
			
			proxyConfig = proxyConfigService.getProxyConfig();
		}
		
		publishEndpoints();
		
		initialized = true;
		if (tc.isEntryEnabled())
			Tr.exit(tc, "init");

	}
	
	/**
	 * Looks up each transport whose address is still unknown and publishes it to all recorded
	 * clusters. If any transport is still unavailable, the method schedules itself again one
	 * second later on the timer.
	 */
	private static void publishEndpoints() {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "publishEndpoints");
		
		boolean done = true;
		if (udpServerEndpointAddress == null) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "udpServerEndpointAddress is null");		
			// UDP uses the server endpoint lookup here, while getClusterListeningAddresses uses
			// getUDPEndpointInfo.
			SipProxyEndpointInfo sepi = SipProxyEndpointInfo.getUDPServerEndpointInfo();
			if (sepi != null) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "setting udpServerEndpointAddress");		
				UcfEndpointPublisher.publishUDPEndpointInfo(sepi.getHostname(), sepi.getPort());
			} else {
				done = false;
			}
		}
		if (tcpServerEndpointAddress == null) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "tcpServerEndpointAddress is null");		
			SipProxyEndpointInfo sepi = SipProxyEndpointInfo.getTCPEndpointInfo();
			if (sepi != null) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "setting tcpServerEndpointAddress");		
				UcfEndpointPublisher.publishTCPEndpointInfo(sepi.getHostname(), sepi.getPort());
			} else {
				done = false;
			}
		}
		if (tlsServerEndpointAddress == null) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "tlsServerEndpointAddress is null");		
			SipProxyEndpointInfo sepi = SipProxyEndpointInfo.getTLSEndpointInfo();
			if (sepi != null) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "setting tlsServerEndpointAddress");		
				UcfEndpointPublisher.publishTLSEndpointInfo(sepi.getHostname(), sepi.getPort());
			} else {
				done = false;
			}
		}
		
		if (done == false) {
			// Post-increment compares the old value: counts 0 through 300 reschedule, and the call
			// that sees 301 stops without scheduling.
			if (numPublishEndpointRetries++ > 300) {
				if (tc.isEntryEnabled())
					Tr.exit(tc, "publishEndpoints - max retries exceeded");
				return;
			}
			PublishEndpointsTask t = new PublishEndpointsTask();
			timer.schedule(t,1000);
		}
		
		if (tc.isEntryEnabled())
			Tr.exit(tc, "publishEndpoints - done=" + done);
	}
	
	
	/**
	 * Sets the cluster member service.
	 * 
	 * @param service
	 *            the cluster member service.
	 */
	public static void setClusterMemberService(ClusterMemberService service) {
		clusterMemberService = service;
	}

	/**
	 * Sets the sip proxy config used to get the cluste name information.
	 * 
	 * @param pc the proxy config.
	 */
	public static void setSipProxyConfig(ProxyConfig pc) {
		// Stored before the null check, so a null argument clears the config that PublishTask
		// later reads.
		proxyConfig = pc;
		if (tc.isEntryEnabled())
			Tr.entry(tc, "setSipProxyConfig");

		if (null != proxyConfig) {
			SipProxyConfig spc = proxyConfig.getSipProxyConfig();
			
			if (null != spc) {
				// Example: default "A" and rules for A, B and B give [A, B]; if clusterIds already
				// holds A, only [B] is published below.
				Vector clusterNames = new Vector();
				String defaultClusterName = spc.getDefaultClusterName();
				// An empty default name is treated the same as no default name.
				if (null != defaultClusterName && !defaultClusterName.equals(""))
					clusterNames.add(defaultClusterName);
				SipRoutingRule[] rules = spc.getSipRoutingRules();
				// get rid of duplicates
				for (int i = 0; i < rules.length; i++) {
					if (!clusterNames.contains(rules[i].getClusterName()))
						clusterNames.add(rules[i].getClusterName());
				}
				
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Updated list of cluster ids " + clusterNames);

				// remove clusters we have already publish too
				Vector contained = new Vector();
				// Only collects names here; the removal and the add to clusterIds below happen
				// outside this lock.
				synchronized(UcfEndpointPublisher.clusterIds) {
					Enumeration e2 = clusterNames.elements();
					while (e2.hasMoreElements()) {
						String clusterName = (String) e2.nextElement();
						
						if (clusterIds.contains(clusterName)) {
							if (tc.isDebugEnabled())
								Tr.debug(tc, "Already published to [" + clusterName + "]");
							contained.add(clusterName);
						}
					}
				}
				
				clusterNames.removeAll(contained);
				
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Updated list of cluster ids after removal" + clusterNames);
				
				publishAllAddresses(clusterNames);
				// The retry covers only listening addresses; member addresses were already
				// published once to the new names.
				if (getClusterListeningAddresses(spc)) {
					publishAllClusterListeningAddresses(clusterNames);
				} else {
					PublishTask t = new PublishTask();
					timer.schedule(t, 10000);
				}

				// These names are not added to publishedClusterNames, so odrAddCluster can still
				// publish them again.
				clusterIds.addAll (clusterNames);

			}

		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "setSipProxyConfig");

	}

	/**
	 * Records the address, which stops publishEndpoints from looking it up again, and publishes it
	 * to every cluster in clusterIds so far. The TCP and TLS variants below work the same way.
	 */
	public static void publishUDPEndpointInfo(String hostname, int port) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "publishUDPEndpointInfo");
		
		udpServerEndpointAddress = new InetSocketAddress(hostname, port);
		publishUDPEndpointInfo(udpServerEndpointAddress, clusterIds);
		
		if (tc.isEntryEnabled())
			Tr.exit(tc, "publishUDPEndpointInfo");		
	}

	public static void publishTLSEndpointInfo(String hostname, int port) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "publishTLSEndpointInfo");
		
		tlsServerEndpointAddress  = new InetSocketAddress(hostname, port);
		publishTLSEndpointInfo(tlsServerEndpointAddress, clusterIds);
		
		if (tc.isEntryEnabled())
			Tr.exit(tc, "publishTLSEndpointInfo");		
	}

	public static void publishTCPEndpointInfo(String hostname, int port) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "publishTCPEndpointInfo");
		
		tcpServerEndpointAddress = new InetSocketAddress(hostname, port);
		publishTCPEndpointInfo(tcpServerEndpointAddress, clusterIds);
		
		if (tc.isEntryEnabled())
			Tr.exit(tc, "publishTCPEndpointInfo");		
	}

	/**
	 * Leaves every recorded cluster, using the same SipProxy-typed identity that
	 * publishEndpointInfo joined. clusterIds itself is not cleared.
	 */
	public static void cleanEndpointInfo() {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "cleanEndpointInfo");
		
		Enumeration e = clusterIds.elements();
		while (e.hasMoreElements()) {
			String clusterIdEntry = (String) e.nextElement();
			// Passing a null type returns the plain cluster identity; the TYPE property is added
			// on the next lines instead.
			Identity i = getClusterId(clusterIdEntry, null);
			Map newProperties = new HashMap(i.getProperties());
			newProperties.put(TYPE, CLUSTER_TYPE);
			Identity typedId = clusterService.getIdentity(newProperties);
			if (null != clusterMemberService) {
				try {
					clusterMemberService.disjoinCluster(typedId);
					if (tc.isDebugEnabled())
						Tr.debug(tc, "Disjoined from cluster [" + i + "]");
				}
				catch (NoClusterDefinedException e1) {
					if (tc.isDebugEnabled())
						Tr.debug(tc, "Caught NoClusterDefinedException when disjoining [" + clusterIdEntry + "]");
				}
			} else {
				if (tc.isDebugEnabled())
					Tr.debug(tc, 
										 "ClusterMemberService == null, not able to cleanup info to cluster [" + 
										 clusterIdEntry + "]");
			}
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "cleanEndpointInfo");		
	}
	
	/**
	 * Any transport whose address is still null is skipped with a debug message by its helper.
	 */
	private static void publishAllAddresses(Vector clusterNames) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "publishAllAddresses");
			
		publishUDPEndpointInfo(udpServerEndpointAddress, clusterNames);
		publishTLSEndpointInfo(tlsServerEndpointAddress, clusterNames);
		publishTCPEndpointInfo(tcpServerEndpointAddress, clusterNames);

		if (tc.isEntryEnabled())
			Tr.exit(tc, "publishAllAddresses");
	}

	/**
	 * Stores the text "host:port" as cluster-scoped data under the cluster identity plus a dataId
	 * property. For example, host h1 with port 5060 gives the bytes of "h1:5060" in the platform
	 * default charset.
	 */
	public static void publishClusterListeningAddress(String clusterName, String hostname, 
																										int port, String dataId, String type) {
		Identity clusterId = getClusterId (clusterName, type);
		String address = hostname + ":" + port;
		if (tc.isEntryEnabled())
			Tr.entry(tc, "publishClusterListeningAddress[" + clusterId +"] [" + address + "]");

		Map newProperties = new HashMap(clusterId.getProperties());
		newProperties.put(TRANSPORT_ADDRESS, dataId);
		Identity i = clusterService.getIdentity(newProperties);

		try {
			// A null or empty hostname is not checked and is stored as given, for example
			// "null:0".
			clusterManagement.defineClusterScopedData(clusterId, i, address.getBytes());

		} catch (NoClusterDefinedException e1) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "publishClusterListeningAddress -- caught NoClusterDefinedException exception. " + e1.getMessage());
		}


		if (tc.isEntryEnabled())
			Tr.exit(tc, "publishClusterListeningAddress");

	}
	
	/**
	 * A name with exactly one slash, such as "cellA/clusterB", gives cell cellA and cluster
	 * clusterB. Any other name, such as "x/y/z" or a name with no slash, is used whole in the
	 * local cell. A non-empty type is added as the TYPE property.
	 */
	private static Identity getClusterId (String clusterName, String type) {
		String clusterCellName = getCellName();
		String clusterImageName = clusterName;
		
		String[] clusterNames = clusterName.split("/");
		if (clusterNames.length == 2) {
			clusterCellName = clusterNames[0];
			clusterImageName = clusterNames[1];
		}
		Identity i = IdentityMapping.getClusterIdentityFromClusterName(clusterCellName, clusterImageName);
		if (type != null && !type.equals("")) {
			Map newProperties = new HashMap(i.getProperties());
			newProperties.put(TYPE, type);
			i = clusterService.getIdentity(newProperties);
		}
		return i;
	}
	
	/**
	 * Returns true only when spc is non-null and every transport has a host, from the sprayer or
	 * from the proxy endpoint. The static fields are overwritten even when it returns false.
	 */
	private static boolean getClusterListeningAddresses (SipProxyConfig spc) {
		boolean result = (null != spc);
		if (null != spc) {
			udpClusterListeningHostname = spc.getUdpSprayer().getHost();
			udpClusterListeningPort = spc.getUdpSprayer().getPort();
			// With no sprayer host, both host and port come from the endpoint, replacing the
			// sprayer port read just above.
			if (udpClusterListeningHostname == null || udpClusterListeningHostname.equals("")) {
				if (SipProxyEndpointInfo.getUDPEndpointInfo() != null) {
					udpClusterListeningHostname = SipProxyEndpointInfo.getUDPEndpointInfo().getHostname();
					udpClusterListeningPort = SipProxyEndpointInfo.getUDPEndpointInfo().getPort();
					if (tc.isDebugEnabled())
						Tr.debug(tc, "No IP sprayer information for UDP, using proxy endpoint information ["
								+ udpClusterListeningHostname + ":" + udpClusterListeningPort+ "]");
				} else {
					if (tc.isDebugEnabled())
						Tr.debug(tc, "SipProxyEndpointInfo.getUDPEndpointInfo() == null, returning false.");
					result = false;
				}
			}
			
			tcpClusterListeningHostname = spc.getTcpSprayer().getHost();
			tcpClusterListeningPort = spc.getTcpSprayer().getPort();
			if (tcpClusterListeningHostname == null || tcpClusterListeningHostname.equals("")) {
				if (SipProxyEndpointInfo.getTCPEndpointInfo() != null) {
					tcpClusterListeningHostname = SipProxyEndpointInfo.getTCPEndpointInfo().getHostname();
					tcpClusterListeningPort = SipProxyEndpointInfo.getTCPEndpointInfo().getPort();
					if (tc.isDebugEnabled())
						Tr.debug(tc, "No IP sprayer information for TCP, using proxy endpoint information ["
								+ tcpClusterListeningHostname + ":" + tcpClusterListeningPort+ "]");
				} else {
					if (tc.isDebugEnabled())
						Tr.debug(tc, "SipProxyEndpointInfo.getTCPEndpointInfo() == null, returning false.");
					result = false;
				}
			}
			
			tlsClusterListeningHostname = spc.getTlsSprayer().getHost();
			tlsClusterListeningPort = spc.getTlsSprayer().getPort();
			if (tlsClusterListeningHostname == null || tlsClusterListeningHostname.equals("")) {
				if (SipProxyEndpointInfo.getTLSEndpointInfo() != null) {
					tlsClusterListeningHostname = SipProxyEndpointInfo.getTLSEndpointInfo().getHostname();
					tlsClusterListeningPort = SipProxyEndpointInfo.getTLSEndpointInfo().getPort();
					if (tc.isDebugEnabled())
						Tr.debug(tc, "No IP sprayer information for TLS, using proxy endpoint information ["
								+ tlsClusterListeningHostname + ":" + tlsClusterListeningPort+ "]");
				} else {
					if (tc.isDebugEnabled())
						Tr.debug(tc, "SipProxyEndpointInfo.getTLSEndpointInfo() == null, returning false.");
					result = false;
				}
			}

		} else if (tc.isDebugEnabled())
			Tr.debug(tc, "SipProxyConfig == null.... Not publishing endpoint information.");
		
		return result;
	}
	
	/**
	 * Writes three entries per cluster, one for each transport, keyed by the fixed dataId names
	 * used by this method.
	 */
	private static void publishAllClusterListeningAddresses (Vector clusterNames) {		
		Enumeration e = clusterNames.elements();
		while (e.hasMoreElements()) {
			String clusterName = (String) e.nextElement();

			UcfEndpointPublisher.publishClusterListeningAddress(clusterName, 
																													udpClusterListeningHostname, udpClusterListeningPort, 
																													"netDispatchAddressUDP", CLUSTER_TYPE);
			UcfEndpointPublisher.publishClusterListeningAddress(clusterName, 
																													tcpClusterListeningHostname, tcpClusterListeningPort, 
																													"netDispatchAddressTCP", CLUSTER_TYPE);
			UcfEndpointPublisher.publishClusterListeningAddress(clusterName, 
																													tlsClusterListeningHostname, tlsClusterListeningPort, 
																													"netDispatchAddressTLS", CLUSTER_TYPE);
		}
	}

	/**
	 * Publishes the endpoint information.  
	 * @param address the endpoint address.
	 */
	private static void publishEndpointInfo(InetSocketAddress address, Vector clusterNames, String infoName) {

		if (tc.isEntryEnabled())
			Tr.entry(tc, "publishEndpointInfo", new Object[] {address, clusterNames, infoName});

		// The try wraps the whole loop, so an unexpected exception for one cluster also skips the
		// clusters after it, after FFDC reports it.
		try {
			// An empty cluster list is normal before any cluster is added; those addresses reach
			// clusters later through odrAddCluster or setSipProxyConfig.
			if (address != null && clusterNames.isEmpty() == false) {
				Enumeration e = clusterNames.elements();
				while (e.hasMoreElements()) {

					String clusterName = (String) e.nextElement();

					if (tc.isDebugEnabled()) 
						Tr.debug(tc, "Creating cluster id from clusterName [" + clusterName + "] and cellname [" + getCellName() + "]");

					Identity clusterId = getClusterId(clusterName, CLUSTER_TYPE);

					// If the cluster member service isn't initialized then we can't publish to the cluster.
					if (clusterMemberService != null) {
						// Join the cluster and publish the endpoint information.
						if (tc.isDebugEnabled()) 
							Tr.debug(tc, "Joining cluster " + clusterId );
						try {
							clusterMemberService.joinCluster(clusterId);

							Vector addresses = new Vector();
							addresses.add(address);

							Map newProperties = new HashMap(getLocalMemberId().getProperties());
							newProperties.put(TRANSPORT_ADDRESS, infoName);
							Identity i = clusterService.getIdentity(newProperties);

							if (tc.isDebugEnabled()) 
								Tr.debug(tc,"Setting member scoped data for Identity [" + i + "]");

							// If serialization fails, serializeVector returns null and that null
							// is passed here.
							clusterMemberService.defineMemberScopedData(i, serializeVector(addresses));
						}
						catch (NoClusterDefinedException e1) {
							if (tc.isDebugEnabled())
								Tr.debug(tc, "Caught NoClusterDefinedException when joining [" + clusterName + "]");

						}

					} else {
						if (tc.isDebugEnabled())
							Tr.debug(tc, "ClusterMemberService == null, not publishing [" + infoName + "] info to cluster [" + clusterName + "]");
					}
				}
			}
			else {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Not publishing [" + infoName + "] info because address == null or clusterIdList.isEmpty() address = [" + address + "]");
			}
		}
		catch(Exception e) {
			FFDCFilter.processException(e, "com.ibm.ws.proxy.util.sip.ucf.SipProxyEndpointPublisher.publishEndpointInfo",  "1", null);

			if (tc.isEventEnabled())
				Tr.event(tc, "Error publishing endpoint info exception=" + e + ".");
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "publishEndpointInfo");

	}

	/**
	 * Publishes the UDP endpoint information.  
	 * @param address the UDP endpoint address.
	 */
	private static void publishUDPEndpointInfo(InetSocketAddress address,  Vector clusterNames) {
		if (address != null) {
			publishEndpointInfo(address, clusterNames, UDP_ADDRESS);
		}
		else {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "UDP address is null");
		}
	}

	/**
	 * Publishes the TLS endpoint information.  
	 * @param address the TLS endpoint address.
	 */
	private static void publishTLSEndpointInfo(InetSocketAddress address,  Vector clusterNames) {
		if (address != null) {
			publishEndpointInfo(address, clusterNames, TLS_ADDRESS);
		}
		else {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "TLS address is null");
		}
	}

	/**
	 * Publishes the TCP endpoint information.  
	 * @param address the TCP endpoint address.
	 */
	private static void publishTCPEndpointInfo(InetSocketAddress address, Vector clusterNames) {
		if (address != null) {
			publishEndpointInfo(address, clusterNames, TCP_ADDRESS);
		}
		else {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "TCP address is null");
		}
	}

	/**
	 * Gets the cell name.  
	 * @return the cell name.
	 */
	private static String getCellName() {

		// Cached after the first successful lookup; a null result is asked for again on the next
		// call.
		if (cellName == null) {
			cellName = AdminServiceFactory.getAdminService().getCellName();

			if (tc.isDebugEnabled())
				Tr.debug(tc,"cellName = [" + cellName + "]");
		}

		return cellName;
	}

	/**
	 * Serialize a Vector 
	 * @param vector the Vectors to be serialized
	 * @return byte array representing the serialized Vector
	 */
	private static byte[] serializeVector(Vector vector)
	{
		byte[] data = null;

		try {
			ByteArrayOutputStream outByte = new ByteArrayOutputStream();
			ObjectOutputStream outObject = new ObjectOutputStream(outByte);
			outObject.writeObject(vector);
			outObject.close();
			outByte.close();
			data = outByte.toByteArray();
		}
		catch(IOException ioe) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "Caught IOException while serializing Vector " + ioe.getMessage());
		}

		return data;
	}

	/**
	 * Gets the local cluster member id.  
	 * @return the local cluster member id.
	 */
	private static Identity getLocalMemberId() {	
		// Assumes clusterMemberService is non-null; the one shown caller checks this first.
		return clusterMemberService.getIdentity();
	}	

	
	/**
	 * Retries publishing listening addresses to every cluster in clusterIds, every ten seconds.
	 * Any already-published cluster is written again, which is harmless because the same keys are
	 * reused.
	 */
	private static class PublishTask extends TimerTask {
        public PublishTask() {
        }
        
        public void run() {
			if (tc.isEntryEnabled())
				Tr.entry(tc, "Entry");

			// Needs proxyConfig to be non-null when the task runs.
			if (getClusterListeningAddresses(proxyConfig.getSipProxyConfig())) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Publishing cluster listening addresses.....");
				publishAllClusterListeningAddresses(clusterIds);
				numRetries = 0;
			}
			else if(numRetries++ < maxRetries) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Retrying again..... " + numRetries);
				
				PublishTask t = new PublishTask();
				timer.schedule(t, 10000);
			}
			else {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Not Retrying again..... giving up.");
				
				// After giving up, publishes anyway with the fields as last read, which may hold
				// an empty host for some transport.
				publishAllClusterListeningAddresses(clusterIds);
				numRetries = 0;
			}		
				
			if (tc.isEntryEnabled())
				Tr.entry(tc, "Exit");
		}
	}

	/**
	 * Lets publishEndpoints retry itself on the timer thread; the retry limit lives in
	 * publishEndpoints.
	 */
	private static class PublishEndpointsTask extends TimerTask {
        public PublishEndpointsTask() {
        }
        
        public void run() {
    		publishEndpoints();
        }
	}
}
