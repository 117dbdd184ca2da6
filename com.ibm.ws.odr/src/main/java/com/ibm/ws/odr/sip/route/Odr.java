package com.ibm.ws.odr.sip.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.sip.channel.protocol.ViaHeader;

/**
 * Contains properties (name, via header) and state (reachable, dead, next
 * retry time) associated with this ODR.
 * <p>
 * Reachability state is changed through {@code connectSuccess},
 * {@code connectFailure} and {@code markDead}.
 */
public class Odr {
	static private final TraceComponent tc = TrUtil.register(Odr.class);

	static private final long MIN_WAIT = 50;
	static private final long MAX_WAIT = 60 * 1000;
	static private final long MULTIPLIER = 10;
	public final String name;
	public final String cellName;
	public final String nodeName;
	public final String serverName;
	public final boolean isMe;
	private OdrTargetDescriptor sipuTargetDescriptor = null;
	private String viaHeader = null;
	private boolean reachable = true;
	private long nextWait = MIN_WAIT;
	private long nextRetry;
	private boolean dead = false;

	public Odr(String name, boolean isMe) {
		this.name = name;
		this.isMe = isMe;
		// The name must hold at least three backslash-separated fields, as in "cell\node\server";
		// fewer makes the field lookups below throw.
		String[] fields = name.split("\\\\");
		cellName = fields[0];
		nodeName = fields[1];
		serverName = fields[2];
	}

	public String getName() {
		return name;
	}

	public String getViaHeader() {
		return viaHeader;
	}

	public OdrTargetDescriptor getSipuTargetDescriptor() {
		return sipuTargetDescriptor;
	}

	public void setSipuTargetDescriptor(CFEndPoint sipuEndPoint)
			throws Exception {
		// A null endpoint clears both the descriptor and the via header, so they are always set or
		// cleared together.
		if (sipuEndPoint == null) {
			sipuTargetDescriptor = null;
			viaHeader = null;
		} else {
			sipuTargetDescriptor = new OdrTargetDescriptor(this, sipuEndPoint);
			viaHeader = createViaHeader(sipuTargetDescriptor);
		}
		if (tc.isDebugEnabled())
			Tr.debug(tc, "ODR viaHeader for " + name + " set to " + viaHeader);
	}

	private String createViaHeader(OdrTargetDescriptor sipuTargetDescriptor)
			throws Exception {
		String sentBy = sipuTargetDescriptor.getRemoteAddress().getAddress()
				.getHostAddress()
				+ ":" + sipuTargetDescriptor.getRemotePort();
		ViaHeader viaHeader = new ViaHeader();
		viaHeader.setProtocol("SIP/2.0/UDP");
		viaHeader.setSentBy(sentBy);
		viaHeader.setBranchId("odr-forward");
		return viaHeader.marshallViaHeader();
	}

	public boolean isReachable() {
		// Nothing in this class clears dead, so a dead ODR stays unreachable for good.
		if (dead) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "is dead: " + name);
			return false;
		}
		if (reachable) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "is reachable: " + name);
			return true;
		}
		// While unreachable, one caller per retry window gets true. Moving nextRetry forward under
		// the lock makes concurrent callers in the same window get false.
		long now = System.currentTimeMillis();
		synchronized (this) {
			if (now >= nextRetry) {
				nextRetry = now + nextWait;
				if (tc.isDebugEnabled())
					Tr.debug(tc, "try to reach: " + name);
				return true;
			}
		}
		if (tc.isDebugEnabled())
			Tr.debug(tc, "is NOT reachable: " + name);
		return false;
	}

	public void markDead() {
		if (tc.isDebugEnabled())
			Tr.debug(tc, "marked ODR " + name + " dead");
		dead = true;
	}

	// External callers call this when a connect succeeds. If we were
	// previously unreachable, we are marked reachable again and the retry
	// wait is reset.
	public void connectSuccess() {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "connectSuccess", name);
		if (!reachable) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "marking reachable: ", name);
			reachable = true;
			// Resetting to MIN_WAIT makes the next failure start the backoff again at 500 ms.
			nextWait = MIN_WAIT;
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "connectSuccess", name);
	}

	// External callers call this when a connect fails. We mark the ODR
	// unreachable; isReachable then only allows a retry once the next
	// retry time has passed. nextWait grows by an exponential backoff up
	// to MAX_WAIT.
	public void connectFailure() {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "connectFailure", name);
		reachable = false;
		calculateNextRetry();
		if (tc.isEntryEnabled())
			Tr.exit(tc, "connectFailure", name);
	}

	synchronized private void calculateNextRetry() {
		// The wait is multiplied before use, so the first failure waits 500 ms, then 5000 and
		// 50000. After that it stays capped at 60000.
		nextWait = Math.min(MAX_WAIT, nextWait * MULTIPLIER);
		nextRetry = System.currentTimeMillis() + nextWait;
		if (tc.isDebugEnabled())
			Tr.debug(tc, "nextWait=" + nextWait + "; nextRetry=" + nextRetry);
	}

	public String toString() {
		return name;
	}
}
