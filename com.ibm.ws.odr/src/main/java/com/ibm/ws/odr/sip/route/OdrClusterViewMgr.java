/*
 * Keeps an ordered history of ODR cluster views for this process and shares this server's SIP UDP
 * endpoints with the other members of an HA group. The constructor, reached once through
 * getInstance, creates a view of only this server, joins the group, listens for start and stop
 * events on the chosen UDP chain, publishes its own endpoint and starts a daemon timer that prunes
 * expired views and SIP decisions. Each membership callback appends a new newest view, sends this
 * server's endpoints to newcomers and marks departed ODRs dead. onMessage applies endpoint and
 * call-state messages from peers to the Odr objects kept in odrMap, which all views share.
 */
package com.ibm.ws.odr.sip.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.ws.odr.OdrConfig;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.ws.odr.util.OdrConstants;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChainEventListener;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.channel.framework.exception.ChainNotInboundException;
import com.ibm.wsspi.channel.framework.exception.NoCFEndPointException;
import com.ibm.wsspi.hamanager.AsynchOperationComplete;
import com.ibm.wsspi.hamanager.GroupManager;
import com.ibm.wsspi.hamanager.GroupMemberId;
import com.ibm.wsspi.hamanager.GroupName;
import com.ibm.wsspi.hamanager.HAGroup;
import com.ibm.wsspi.hamanager.HAGroupCallback;
import com.ibm.wsspi.hamanager.corestack.CoreStack;
import com.ibm.wsspi.hamanager.datastack.MsgQoS;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds views of ODR clusters. An ODR cluster is an HAGroup of ODR servers.
 * <p>
 * 
 * Whenever the membership of the group changes, a new ODR cluster view is
 * created. It contains the ODRs of all members, sorted case-insensitively by
 * server name. Older cluster views expire after a while and are pruned
 * periodically.
 * <p>
 * 
 * The SIP UDP endpoints of this server are shared with the other members of
 * the group through group messages.
 * <p>
 * 
 * This object is a singleton per process.
 * 
 * 
 */
public class OdrClusterViewMgr implements HAGroupCallback, ChainEventListener, OdrConstants {
	static private final TraceComponent tc = TrUtil.register(OdrClusterViewMgr.class);

	static private final OdrClusterView[] NO_CLUSTER_VIEWS = new OdrClusterView[0];
	static private final CFEndPoint[] NO_ENDPOINTS = new CFEndPoint[0];
	static private OdrClusterViewMgr instance = null;

	// Our views of the ODR cluster, oldest first.
	private final ArrayList<OdrClusterView> clusterViewList = new ArrayList<OdrClusterView>();
	private final Properties outboundSSLProperties;
	/**
	 * Snapshot array rebuilt from clusterViewList under this object's lock on each change, so
	 * readers of getOdrClusterViews get a consistent array without locking; index 0 is the oldest
	 * view and the last entry the newest.
	 */
	private volatile OdrClusterView[] clusterViews = NO_CLUSTER_VIEWS;
	private HAGroup haGroup = null;
	private final String myServerName;
	/**
	 * This server's own SIP endpoints, at most one per endpoint name, sent in full to each new
	 * group member.
	 */
	private final ArrayList endpointList = new ArrayList();
	/**
	 * One Odr per server name, so every view holds the same Odr objects and shares their
	 * reachability and endpoint state.
	 */
	private final HashMap<String, Odr> odrMap = new HashMap<String, Odr>();
	/**
	 * Server names from the previous membership callback, used to tell new and departed members
	 * apart.
	 */
	private HashSet<String> currentMembers = new HashSet<String>();
	private final ChannelFrameworkService channelFrameworkService;
	/**
	 * Daemon timer thread, so it does not keep the JVM alive.
	 */
	private final Timer timer = new Timer("OdrClusterViewMgr", true);
	private final Odr self;

	/**
	 * Synchronized on the class so concurrent first calls build only one instance; if the
	 * constructor throws, instance stays null and a later call tries again.
	 */
	static public synchronized OdrClusterViewMgr getInstance() throws Exception {
		if (instance == null)
			instance = new OdrClusterViewMgr();
		return instance;
	}

	private OdrClusterViewMgr() throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "OdrClusterViewMgr");
		try {
			outboundSSLProperties = RouteMgr.getInstance()
					.getOutboundSSLProperties();

			// fetch admin landmarks
			AdminService adminService = AdminServiceFactory.getAdminService();
			String cellName = adminService.getCellName();
			String nodeName = adminService.getNodeName();
			String processName = adminService.getProcessName();

			// Backslash-separated cell, node and process, the form that Odr splits into its three
			// name fields.
			myServerName = cellName + "\\" + nodeName + "\\" + processName;
			// Self is stored in odrMap too, so a membership callback naming this server returns
			// the same object.
			self = getOdr(myServerName);

			// The first view holds only this server and keeps Long.MAX_VALUE as its expiration
			// until a later view supersedes it, so the view array is never empty.
			addClusterView(new OdrClusterView(new Odr[] { self }));

			GroupManager groupMgr = ((CoreStack) WsServiceRegistry
					.getService(this, CoreStack.class)).getGroupManager();

			// create the ODR group
			HashMap<String, Object> groupPropsMap = new HashMap<String, Object>();

			if (tc.isDebugEnabled())
				Tr.debug(tc, "joining ODR group ...");
			groupPropsMap.put("ODR_CLUSTER", getMyClusterName());
			groupPropsMap.put("policy", "DefaultNoQuorumOneOfNPolicy");
			GroupName groupName = groupMgr.createGroupName(groupPropsMap);
			// Joining registers this object as the group callback, so membershipChanged and
			// onMessage may be called from here on.
			haGroup = groupMgr.joinGroup(groupName,
					(new HashMap<String, String>()), this);

			// register a chain event listener to get notifications about SIP
			// chains being started and stopped
			channelFrameworkService = (ChannelFrameworkService) WsServiceRegistry
					.getService(this, ChannelFrameworkService.class);
			if (channelFrameworkService == null)
				throw new Exception("ChannelFrameworkService not found");
			String chainName = getMyUDPChainName();
			if (tc.isDebugEnabled())
				Tr.debug(tc, "add chain event listener for " + chainName);
			channelFrameworkService.addChainEventListener(this, chainName);

			// create my SIP CFEndPoint and add it to my copy of the shared
			// list; we may not be able to find an endpoint, so ignore errors
			try {
				// A failure here only logs a warning, so the manager still starts without a
				// published endpoint; a later chainStarted can still add it.
				CFEndPoint cfep = channelFrameworkService.getEndPoint(chainName);
				if (tc.isDebugEnabled())
					Tr.debug(tc, "CFEndPoint=", cfep);
				if (cfep != null)
					addEndPoint(cfep);
			} catch (Throwable t) {
				TrUtil.warning(t, this, "GetSipProxyCfEndPoint", tc);
			}
			
			// start a timer to periodically prune cluster views and SIP decisions
			if (tc.isDebugEnabled())
				Tr.debug(tc, "starting timer");
			// The first run comes one period after start, and runs repeat every
			// MAX_UDP_RETRANSMISSION_SPAN_IN_MS.
			timer.scheduleAtFixedRate(new TimerTask() {			
				public void run() {
					prune();
				}
			}, MAX_UDP_RETRANSMISSION_SPAN_IN_MS, MAX_UDP_RETRANSMISSION_SPAN_IN_MS);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			// Every failure, checked or not, is printed and wrapped in a plain Exception, so
			// getInstance leaves instance null.
			throw new Exception(t);
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "OdrClusterViewMgr");
	}

	public ChannelFrameworkService getChannelFrameworkService() {
		return channelFrameworkService;
	}

	public OdrClusterView[] getOdrClusterViews() {
		return clusterViews;
	}

	public Odr getSelf() {
		return self;
	}

	public String getMyServerName() {
		return myServerName;
	}

	public Properties getOutboundSSLProperties() throws Exception {
		return outboundSSLProperties;
	}

	synchronized private void addClusterView(OdrClusterView clusterView) {
		if (tc.isDebugEnabled())
			Tr.debug(tc, "addClusterView " + clusterView);
		
		// set the expiration time on the previous last cluster view
		if (clusterViews.length > 0) {
			// Only the previous newest view gets an expiration,
			// MAX_OLD_ODR_CLUSTER_VIEW_LIFETIME_IN_MS from now; the added view keeps
			// Long.MAX_VALUE until it is superseded, so the newest view is never pruned.
			long expirationTime = System.currentTimeMillis() + MAX_OLD_ODR_CLUSTER_VIEW_LIFETIME_IN_MS;
			clusterViews[clusterViews.length - 1].setExpirationTime(expirationTime);
		}
		
		// add the new cluster view
		clusterViewList.add(clusterView);
		// A new array is built instead of changing the published one, so a reader still holding
		// the old array is unaffected.
		clusterViews = clusterViewList.toArray(NO_CLUSTER_VIEWS);
	}

	synchronized private void pruneClusterViews() {
		long now = System.currentTimeMillis();
		
		// while the first cluster view is expired, remove it
		while (clusterViews.length > 0 && clusterViews[0].getExpirationTime() <= now) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "removing cluster view " + clusterViews[0]);			
			clusterViewList.remove(0);
			clusterViews = clusterViewList.toArray(NO_CLUSTER_VIEWS);
		}
	}

	private void prune() {
		pruneClusterViews();
		// Runs on the timer thread; only the view step takes this object's lock.
		SipDecisionsMap.getInstance().prune();
	}

	// HAGroupCallback methods

	public void memberMayActivate(GroupName groupName) {
	}

	public void memberMayActivateCancelled(GroupName groupName) {
	}

	public void memberIsActivated(GroupName groupName,
			AsynchOperationComplete aoc, Object attachment) {
	}

	public void memberDeactivate(GroupName groupName,
			AsynchOperationComplete aoc, Object attachment) {
	}

	public void membershipChanged(GroupName name, GroupMemberId[] ids) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "membershipChanged");

		// sort the membership and create a cluster view; new members get
		// our endpoints, members that left are marked dead
		HashSet<String> newMembers = new HashSet<String>();
		// Example: previous members {A, B}, callback lists B and C. Removing B from currentMembers
		// succeeds, C is new and is sent this server's endpoints, A is left over and marked dead,
		// and the new view is [B, C].
		String[] serverNames = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			serverNames[i] = ids[i].getServerName();
			if (tc.isDebugEnabled())
				Tr.debug(tc, "member " + serverNames[i]);
			newMembers.add(serverNames[i]);
			// A false result means the name was not in the previous membership, so it is new;
			// survivors are removed here, so only departed names remain in currentMembers
			// afterwards.
			if (!currentMembers.remove(serverNames[i])) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "new member " + serverNames[i]);
				try {
					// A send failure is printed and skipped, so that member lacks these endpoints
					// until a later AddEndPoints message reaches it.
					haGroup.sendMessage(MsgQoS.NORMAL, ids[i],
							createAddEndPointsMsg());
				} catch (Throwable th) {
					th.printStackTrace(System.out);
				}
			}
		}
		for (String deadMember : currentMembers)
			removeOdr(deadMember);
		currentMembers = newMembers;
		// Sorting makes the ODR order depend only on the set of names, not on the order the ids
		// arrive in.
		Arrays.sort(serverNames, String.CASE_INSENSITIVE_ORDER);
		if (tc.isDebugEnabled())
			Tr.debug(tc, "begin sort");
		Odr[] odrs = new Odr[serverNames.length];
		for (int i = 0; i < serverNames.length; i++) {
			// Reuses the existing Odr for a known server, keeping its state across views; a member
			// that left and rejoined gets a fresh Odr because removeOdr dropped it from the map.
			odrs[i] = getOdr(serverNames[i]);
			if (tc.isDebugEnabled())
				Tr.debug(tc, "odr " + odrs[i]);
		}
		if (tc.isDebugEnabled())
			Tr.debug(tc, "end sort");

		// add the cluster view to the list
		addClusterView(new OdrClusterView(odrs));

		if (tc.isEntryEnabled())
			Tr.exit(tc, "membershipChanged");
	}

	// Only here to satisfy HAGroupCallback
	public boolean isAlive(GroupName name) {
		return true;
	}

	// Handles endpoint messages sent by other members of the group
	public void onMessage(GroupMemberId memberId, byte[] buffer) {
		// The message is applied to the sending member's Odr, which is created if unknown. With
		// several endpoints in AddEndPoints the last one sets the descriptor; RemoveEndPoints
		// clears it once per name. Any failure, including an unexpected payload type, is printed
		// and the message dropped.
		try {
			Odr odr = getOdr(memberId.getServerName());
			OdrMsg msg = OdrMsg.byteArrayToMsg(buffer);
			if (tc.isDebugEnabled())
				Tr.debug(tc, "received msg: " + msg);
			if (msg.type.equals("AddEndPoints")) {
				CFEndPoint[] endPoints = (CFEndPoint[]) msg.objects;
				for (int i = 0; i < endPoints.length; i++)
					odr.setSipuTargetDescriptor(endPoints[i]);
			} else if (msg.type.equals("RemoveEndPoints")) {
				String[] names = (String[]) msg.objects;
				for (int i = 0; i < names.length; i++)
					odr.setSipuTargetDescriptor(null);
			} else if (msg.type.equals("CallState")) {
				// The payload is a single SipDecisionsMapState snapshot in objects[0], which
				// chainStopped on a peer sends.
				SipDecisionsMap.getInstance().addState((SipDecisionsMapState) msg.objects[0]);
			} else if (tc.isDebugEnabled())
				Tr.debug(tc, "unsupported message type: " + msg.type);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	// helper methods

	private String getMyClusterName() throws Exception {
		// A fixed value, so every process running this code joins the group with the same name
		// property.
		return "ODR_CLUSTER";
	}

	/**
	 * Synchronized so concurrent callbacks cannot create two Odr objects for one name; isMe is
	 * true only for this server's own name.
	 */
	synchronized private Odr getOdr(String name) {
		Odr odr = odrMap.get(name);
		if (odr == null) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "create ODR " + name + " in " + myServerName);
			odr = new Odr(name, name.equals(myServerName));
			odrMap.put(name, odr);
		}
		return odr;
	}

	// Called for an ODR that has left the group
	synchronized private void removeOdr(String name) {
		if (tc.isDebugEnabled())
			Tr.debug(tc, "remove ODR " + name + " in " + myServerName);
		// Marks the ODR dead in every view still held, including old unpruned ones; a dead Odr
		// answers false from isReachable from then on.
		odrMap.remove(name);
		for (int i = 0; i < clusterViews.length; i++)
			clusterViews[i].markOdrDead(name);
	}

	// ChainEventListener methods

	public void chainStarted(ChainData chainData) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "chainStarted", chainData);
		try {
			// Inbound-only chains and chains without an endpoint are expected cases and are only
			// traced.
			CFEndPoint cfep = channelFrameworkService.getEndPoint(chainData
					.getName());
			if (tc.isDebugEnabled())
				Tr.debug(tc, "CFEndPoint=", cfep);
			if (cfep != null)
				addEndPoint(cfep);
		} catch (ChainNotInboundException e) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "chain not inbound: " + e);
		} catch (NoCFEndPointException e) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "no CF endpoint: " + e);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "chainStarted ");
	}

	public void chainStopped(ChainData chainData) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "chainStopped", chainData);
		try {
			CFEndPoint cfep = channelFrameworkService.getEndPoint(chainData
					.getName());
			if (tc.isDebugEnabled())
				Tr.debug(tc, "CFEndPoint=", cfep);
			if (cfep != null)
				removeEndPoint(cfep);
			if (tc.isDebugEnabled())
				Tr.debug(tc, "broadcasting my SIP call state");
			// Runs only if the endpoint lookup did not throw; this server's whole SIP decision
			// state is broadcast so peers can add it to their own maps.
			broadcastMsg(createCallStateMsg());
		} catch (ChainNotInboundException e) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "chain not inbound: " + e);
		} catch (NoCFEndPointException e) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "no CF endpoint: " + e);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "chainStopped ");
	}

	public void chainInitialized(ChainData chainData) {
	}

	public void chainDestroyed(ChainData chainData) {
	}

	public void chainUpdated(ChainData chainData) {
	}

	private void broadcastMsg(byte[] buffer) {
		try {
			// Failures are printed and swallowed, so callers such as addEndPoint never see a send
			// error.
			haGroup.sendMessage(MsgQoS.NORMAL, buffer);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	/**
	 * Synchronized so the endpoint list is not read while it is being changed.
	 */
	synchronized private byte[] createAddEndPointsMsg() throws Exception {
		return createAddEndPointsMsg((CFEndPoint[]) endpointList
				.toArray(NO_ENDPOINTS));
	}

	private byte[] createAddEndPointMsg(CFEndPoint cfep) throws Exception {
		return createAddEndPointsMsg(new CFEndPoint[] { cfep });
	}

	private byte[] createAddEndPointsMsg(CFEndPoint[] cfeps) throws Exception {
		return OdrMsg.msgToByteArray(new OdrMsg("AddEndPoints", cfeps));
	}

	private byte[] createRemoveEndPointMsg(CFEndPoint cfep) throws Exception {
		return createRemoveEndPointsMsg(new CFEndPoint[] { cfep });
	}

	private byte[] createRemoveEndPointsMsg(CFEndPoint[] cfeps)
			throws Exception {
		// Removal messages carry only endpoint names, not the endpoints themselves.
		String[] names = new String[cfeps.length];
		for (int i = 0; i < names.length; i++)
			names[i] = cfeps[i].getName();
		return OdrMsg.msgToByteArray(new OdrMsg("RemoveEndPoints", names));
	}

	private byte[] createCallStateMsg() throws Exception {
		return OdrMsg.msgToByteArray(new OdrMsg("CallState",
				new Object[] { SipDecisionsMap.getInstance().getState() }));
	}

	synchronized private void addEndPoint(CFEndPoint cfep) throws Exception {
		// Dropping any entry with the same name first keeps one entry per name; the broadcast is
		// sent while this object's lock is held.
		removeEndPoint(cfep.getName());
		endpointList.add(cfep);
		broadcastMsg(createAddEndPointMsg(cfep));
	}

	private void removeEndPoint(CFEndPoint cfep) throws Exception {
		// Not synchronized itself: the list change takes the lock in the String overload, and the
		// broadcast runs outside it.
		removeEndPoint(cfep.getName());
		broadcastMsg(createRemoveEndPointMsg(cfep));
	}

	synchronized private void removeEndPoint(String name) {
		// Removes at most the first entry with that name.
		Iterator it = endpointList.iterator();
		while (it.hasNext()) {
			if (((CFEndPoint) it.next()).getName().equals(name)) {
				it.remove();
				break;
			}
		}
	}

	private String getMyUDPChainName() {
		String chainName = null;
		try {
			// Scans the SIP proxy inbound chain group for the first chain holding a UDP inbound
			// channel whose hostname differs from the configured load balancer cluster address; if
			// none qualifies or the lookup throws, the fixed default name is used.
			ChainData[] chains = channelFrameworkService
					.getChainGroup("com.ibm.ws.proxy.channel.sip.WSSipProxyInboundChannelFactory")
					.getChains();
			for (int i = 0; i < chains.length; i++) {
				ChainData chain = chains[i];
				if (tc.isDebugEnabled())
					Tr.debug(tc, "chain=" + chain.getName());
				ChannelData[] channels = chain.getChannelList();
				for (int j = 0; j < channels.length; j++) {
					ChannelData channel = channels[j];					
					if (channel.getFactoryType().getName().equals("com.ibm.ws.udp.channel.inbound.impl.WSUdpInboundChannelFactory")) {
						String endPointHostname = (String) channel.getPropertyBag().get("hostname");
						String loadBalancerClusterHostname = OdrConfig.getInstance().getLoadBalancerClusterAddress();
						if (endPointHostname.equals(loadBalancerClusterHostname)) {
							if (tc.isDebugEnabled())
								Tr.debug(tc, "endpoint is for the load balancer cluster" + "-" + "skipping to next channel");
							// Leaves only this chain's channel loop, so the outer loop goes on to
							// the next chain.
							break;
						}
						chainName = chain.getName();
						if (tc.isDebugEnabled())
							Tr.debug(tc, "UDP chain name: " + chainName);
						break;
					}
				}
				if (chainName != null)
					break;
			}
		} catch (Exception e) {
			TrUtil.warning(e, this, "getMyUDPChainName", tc);
		}
		if (chainName == null) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "use default UDP chain name");
			chainName = "UDP_SIP_PROXY_CHAIN";
		}
		return chainName;
	}

}
