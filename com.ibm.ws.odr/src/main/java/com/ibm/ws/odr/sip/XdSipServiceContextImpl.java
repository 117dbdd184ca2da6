package com.ibm.ws.odr.sip;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.classify.definitions.Protocols;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.ws.odr.route.XdCluster;
import com.ibm.ws.odr.route.XdEndPoint;
import com.ibm.ws.odr.sip.route.SipDecisions;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.dwlm.client.TargetDescriptor;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor;
import com.ibm.wsspi.sip.channel.SIPMessage;
import com.ibm.wsspi.sip.channel.protocol.SIPUri;
import com.ibm.wsspi.trace.TrRecordState;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Implementation of SipServiceContext, with our additional public interfaces
 * thrown in.
 * Do not extend or override without considering the architectures and
 * limitations of our caching mechanisms.
 */
public class XdSipServiceContextImpl extends XdServiceContextImpl implements SipTargetDescriptor
{
// Tracing support --------------------------------------------------------------------------------

	private static final TraceComponent tc = TrUtil.register(XdSipServiceContextImpl.class);


// Object caching support -------------------------------------------------------------------------

	private Identity serverId = null;

	/**
	 * The index of the network interface used for the egress connection for
	 * this request.
	 * @see com.ibm.ws.odr.route.RouteMgr
	 */
	private int localInterfaceIndex = 0;

	private String stuckWhere = null;

	/**
	 * Pool of released contexts shared by all threads. Every access must hold this list's monitor.
	 */
	private static final ArrayList<XdSipServiceContextImpl> freeList =
		new ArrayList<XdSipServiceContextImpl>();

	/**
	 * Obtain a new or cached ServiceContext object
	 * @param sipProxyServiceContext SIP stack supplied service context for this request
	 * @return XdSipServiceContext object
	 */
	public static XdSipServiceContextImpl obtain(SipProxyServiceContext sipProxyServiceContext)
	{
		// Takes from the tail, so the most recently released context is reused first. Removing the
		// last element avoids shifting the list.
		XdSipServiceContextImpl serviceContext = null;
		synchronized (XdSipServiceContextImpl.freeList)
		{
			int freeCount = XdSipServiceContextImpl.freeList.size();
			if (freeCount > 0)
			{
				serviceContext = XdSipServiceContextImpl.freeList.remove(freeCount-1);
			}
		}
		if (serviceContext == null)
		{
			if (tc.isDebugEnabled())
				Tr.debug(tc, "new XdSipServiceContextImpl for "+sipProxyServiceContext);
			serviceContext = new XdSipServiceContextImpl();
		}
		else
		{
			if (tc.isDebugEnabled())
				Tr.debug(tc, "cached XdSipServiceContextImpl for "+sipProxyServiceContext);
		}
		// Runs for both new and reused objects, so every request gets its own start time and stack
		// binding. It runs outside the lock because no other thread holds this object now.
		serviceContext.init(sipProxyServiceContext);
		return serviceContext;
	}

	public void retransmission(String info)
	{
		TrRecordState trrs = trContext.beginRecord(TrUtil.SIP_RETRANSMISSION);
		if (trrs != null)
			trContext.add(info).add(msgToString()).endRecord(trrs);
	}

	/**
	 * Done with this ServiceContext; drop the request.
	 * @param normal whether this is an expected drop, such as to drain SIP queue, or to exclude extra retransmission
	 * @param info Debug information to add to trace record
	 * @return STATUS_FILTER_END for use as the return from a filter method
	 */
	@Override
	public StatusCodes drop(boolean normal, String info)
	{
		// Normal drops are recorded only at SIP_DROP trace level 2 or above. Abnormal drops are
		// recorded from level 1.
		int level = normal ? 2 : 1;
		if (trContext.getTraceLevel(TrUtil.SIP_DROP) >= level)
		{
			TrRecordState trrs = trContext.beginRecord(TrUtil.SIP_DROP);
			if (trrs != null)
				trContext.add(info).add(msgToString()).endRecord(trrs);
		}
		if (tc.isDebugEnabled())
			Tr.debug(tc, "dropping "+this+", normal="+normal+", reason="+info);
		// Clears the target descriptor on the stack context before this object goes back to the
		// pool.
		if (proxyServiceContext != null)
			proxyServiceContext.setTargetDescriptor(null);
		// After this the object may be handed to another request. Callers must not use it once
		// drop returns.
		release();
		return SipFilterStatusCode.STATUS_FILTER_END;
	}

	/**
	 * Trace the rejection of the request
	 * @param info Debug information to add to trace record
	 */
	public void reject(String info)
	{
		// A negative level disables the record. The full message text is added only above level 1.
		int level = trContext.getTraceLevel(TrUtil.SIP_REJECT);
		if (level >= 0)
		{
			TrRecordState trrs = trContext.beginRecord(TrUtil.SIP_REJECT);
			if (trrs != null)
			{
				String msg = null;
				if (level > 1)
					msg = msgToString();
				trContext.add(info).add(msg).endRecord(trrs);
			}
		}
	}

	/**
	 * Trace the departure of the request, and record it as slow if it took
	 * longer than the configured minimum time.
	 */
	public void departure()
	{
		TrRecordState trrs;
		// The SIP_SLOW trace level doubles as a threshold in milliseconds. Example: with level
		// 500, a request taking 750 ms records a slow entry carrying 750.
		long minimumTime = trContext.getTraceLevel(TrUtil.SIP_SLOW);
		long elapsedTime = System.currentTimeMillis() - getStartTime();
		if (elapsedTime > minimumTime)
		{
			trrs = trContext.beginRecord(TrUtil.SIP_SLOW);
			if (trrs != null)
				trContext.add(elapsedTime).add(getTimeMarkers()).add(msgToString()).endRecord(trrs);
		}

		// The departure record is attempted whether or not the request was slow.
		trrs = trContext.beginRecord(TrUtil.SIP_DEPARTURE);
		if (trrs != null)
			trContext.add(msgToString()).endRecord(trrs);
	}

	/**
	 * Done with this ServiceContext; return it to the cache of free objects
	 * Do not confuse with drop().
	 */
	@Override
	public void release()
	{
		// Reset happens before the object is listed. Once in the list, another thread may obtain
		// it at once.
		resetObject();
		synchronized(freeList)
		{
			freeList.add(this);
		}
	}


	/** Saved SIP flavor of the service context specific to the SIP stack implementation */
	private SipProxyServiceContext sipProxyServiceContext = null;

	/** The cached Call-ID of the request */
	private String callId = null;

	/** Any shared decisions with SDRs having the same CallID value */
	private SipDecisions sharedDecisions = null;


	/** Private constructor to implement caching */
	private XdSipServiceContextImpl()
	{
		// Private so that instances come only from obtain().
		super(ProtocolSuite.SIP);
	}

	/**
	 * Object has been obtained, insert service request specific information.
	 * @param psc the SIP stack provided service context object
	 */
	private void init(SipProxyServiceContext psc)
	{
		// The same timestamp serves as the start time and the entry time.
		long now = System.currentTimeMillis();
		setStartTime(now);
		where = "init";
		initEntry(now);

		sipProxyServiceContext = psc;
		setProxyServiceContext(psc);
		// Stores this object on the stack's context under the key, so later filters can find it
		// for the same message.
		sipProxyServiceContext.setAttribute(proxyServiceContextKey, this);
		trContext.setCallersContext(psc);
		TrRecordState trrs = trContext.beginRecord(TrUtil.SIP_ARRIVAL);
		if (trrs != null)
			trContext.add(msgToString()).endRecord(trrs);
	}


// Implementation of ServiceContext ---------------------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public Language getClassificationLanguage()
	{
		return Protocols.SIP;
	}

	/**
	 * @return The SipProxyServiceContext
	 */ 
	public SipProxyServiceContext getSipProxyServiceContext()
	{
		return sipProxyServiceContext;
	}

	/**
	 * Returns the call-id as a string
	 * @return the Call-ID header value, or null if there is no message
	 */
	public String getCallId()
	{
		// Cached after the first successful lookup and cleared by resetObject. With no message,
		// null is returned without caching, so a later call looks again.
		if (callId == null)
		{
			SIPMessage sipMessage = sipProxyServiceContext.getMessage();
			if (sipMessage == null)
				return null;
			callId = sipMessage.getHeaderAsString(SIPMessage.HDR_CALL_ID);
		}
		return callId;
	}


	/**
	 * Set the decisions shared with other service contexts of the same Call.
	 * @param sharedDecisions
	 */
	public void setSharedDecisions(SipDecisions sharedDecisions)
	{
		this.sharedDecisions = sharedDecisions;
	}

	/**
	 * Select an available XdCluster that supports this requests flavor, using
	 * any shared decisions with the other sibling SDRs comprising the Call.
	 * The decision is uniform across all SDRs in a single Call context..
	 * @return the selected cluster or null if none available
	 * @throws Exception
	 */
	@Override
	public XdCluster selectXdCluster() throws Exception
	{
		if (sharedDecisions == null)
		{
			return super.selectXdCluster();
		}

		XdCluster xdCluster = null;
		// Decision 2 holds the cluster name chosen for the call. An empty string records that no
		// cluster was available.
		String clusterName = (String)sharedDecisions.getDecision(2);
		if (clusterName == null)
		{
			xdCluster = super.selectXdCluster();
			// An empty name is recorded when nothing was selected, so sibling contexts of the call
			// also get null instead of selecting again.
			clusterName = (xdCluster != null) ? xdCluster.getName() : "";
			// setDecision returns the recorded value. If a sibling recorded first, that earlier
			// name wins over the local pick.
			clusterName = (String)sharedDecisions.setDecision(2, clusterName);
		}
		if (clusterName.length() == 0)
		{
			if (tc.isDebugEnabled())
				Tr.debug(tc, "no target cluster available");
			return null;
		}
		// Looks the cluster up by name when this context lost to a sibling's decision or never
		// selected one itself.
		if ((xdCluster == null) || (xdCluster.getName().equals(clusterName) == false))
		{
			xdCluster = RouteMgr.getInstance().getXdCluster(clusterName);
		}
		if (tc.isDebugEnabled())
			Tr.debug(tc, "selected cluster "+xdCluster);
		return xdCluster;
	}

	/**
	 * Select an endpoint, using any shared decision so that all requests of
	 * the same Call keep affinity to the same endpoint.
	 * @return the selected endpoint or null if none available
	 * @throws Exception
	 */
	@Override
	public XdEndPoint selectXdEndPoint() throws Exception
	{
		if (sharedDecisions == null)
		{
			return super.selectXdEndPoint();
		}

		XdEndPoint xdEndPoint = null;
		// Decision 3 holds the endpoint path for the call. An empty string records that none was
		// available.
		String ep = (String)sharedDecisions.getDecision(3);
		if (ep == null)
		{
			xdEndPoint = super.selectXdEndPoint();
			ep = (xdEndPoint == null) ? "" : xdEndPoint.getPath();
			// As with the cluster, the recorded path may be a sibling's and overrides the local
			// selection.
			ep = (String)sharedDecisions.setDecision(3, ep);
		}
		if (ep.length() == 0)
		{
			if (tc.isDebugEnabled())
				Tr.debug(tc, "no endpoint available");
			return null;
		}
		// Only an endpoint looked up from a recorded path is set here. A local selection that won
		// is returned as super returned it.
		if ((xdEndPoint == null) || (xdEndPoint.getPath().equals(ep) == false))
		{
			xdEndPoint = RouteMgr.getInstance().getEndPoint(ep);
			if (tc.isDebugEnabled())
				Tr.debug(tc, "UDP retransmission affinity to "+ep+", ep = "+xdEndPoint);
			setXdEndPoint(xdEndPoint);
		}
		if (tc.isDebugEnabled())
			Tr.debug(tc, "selected endpoint "+xdEndPoint);
		return xdEndPoint;
	}

	/**
	 * Set a new XdEndPoint and make it the target descriptor of the
	 * SIP proxy service context, if any.
	 * @param xdEndPoint
	 */
	@Override
	public void setXdEndPoint(XdEndPoint xdEndPoint)
	{
		// The base is updated first, then the stack context's target, when one is bound.
		super.setXdEndPoint(xdEndPoint);
		if (getSipProxyServiceContext() != null)
			getSipProxyServiceContext().setTargetDescriptor(xdEndPoint);
	}

	/**
	 * Return a routing decision, from the shared decisions if any.
	 * @param decision identifies which routing decision, only predefined values allowed.
	 * @return the recorded decision value
	 */
	@Override
	public Serializable getDecision(int decision)
	{
		if (sharedDecisions != null)
			return sharedDecisions.getDecision(decision);
		else
			return super.getDecision(decision);
	}

	/**
	 * Same as getDecision(), but also record the value as the decision
	 * @param decision identifies which routing decision, only predefined values allowed.
	 * @param value Values which support hash match, such as String or enums.
	 * @return the recorded decision value
	 */
	@Override
	public Serializable setDecision(int decision, Serializable value)
	{
		if (sharedDecisions != null)
			return sharedDecisions.setDecision(decision, value);
		else
			return super.setDecision(decision, value);
	}

	/**
	 * Called by the filter methods that check for affinity, to indicate that
	 * this service is a candidate requiring a decision.
	 */
	@Override
	public void incrementDecisionsReferenceCount()
	{
		if (sharedDecisions != null)
			sharedDecisions.incrementDecisionsReferenceCount();
		else
			super.incrementDecisionsReferenceCount();
	}

	/**
	 * Called after setDecisions() to indicate that all affinity checks done by now
	 * @return true if no other filters are still checking affinity
	 */
	@Override
	public boolean decrementDecisionsReferenceCount()
	{
		if (sharedDecisions != null)
			return sharedDecisions.decrementDecisionsReferenceCount();
		else
			return super.decrementDecisionsReferenceCount();
	}

	/**
	 * Setup or reset all object fields to default values, as they
	 * may have previously been used.
	 */
	@Override
	public void resetObject()
	{
		// Every field this class adds must be cleared here, or it carries over to the next request
		// that obtains this object from the pool.
		callId = null;

		sipProxyServiceContext = null;

		stuckWhere = null;

		serverId = null;

		localInterfaceIndex = 0;

		setSharedDecisions(null);

		// The superclass reset runs last, after the SIP-specific fields.
		super.resetObject();
	}


// TargetDescriptor public methods follow ---------------------------------------------------------

	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#getTransportType()
	 */
	public int getTransportType()
	{
		// The TargetDescriptor getters and setters all delegate to xdTargetDescriptor.
		return xdTargetDescriptor.getTransportType();
	}
	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#getLocalHostname()
	 */
	public String getLocalHostname()
	{
		return xdTargetDescriptor.getLocalHostname();
	}
	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#getLocalPort()
	 */
	public int getLocalPort()
	{
		return xdTargetDescriptor.getLocalPort();
	}
	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#getRemoteHostname()
	 */
	public String getRemoteHostname()
	{
		return xdTargetDescriptor.getRemoteHostname();
	}
	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#getRemotePort()
	 */
	public int getRemotePort() {
		return xdTargetDescriptor.getRemotePort();
	}

	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#getSipUri()
	 */
	public SIPUri getSipUri()
	{
		return xdTargetDescriptor.getSipUri();
	}
	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#isServerBound()
	 */
	public boolean isServerBound()
	{
		return xdTargetDescriptor.isServerBound();
	}
	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#setLocalHostname(java.lang.String)
	 */
	public void setLocalHostname(String hostname) {
		xdTargetDescriptor.setLocalHostname(hostname);
	}
	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#setLocalPort(int)
	 */
	public void setLocalPort(int port) {
		xdTargetDescriptor.setLocalPort(port);
	}
	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#setRemoteHostname(java.lang.String)
	 */
	public void setRemoteHostname(String hostname) {
		xdTargetDescriptor.setRemoteHostname(hostname);
	}
	/**
	 * @see com.ibm.wsspi.proxy.filter.TargetDescriptor#setRemotePort(int)
	 */
	public void setRemotePort(int port) {
		xdTargetDescriptor.setRemotePort(port);
	}

	/**
	 * @see com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor#getLogicalServerName()
	 */
	public String getLogicalServerName() {
		return xdTargetDescriptor.getLogicalServerName();
	}

	/**
	 * @param serverId The ServerId member Identity
	 */
	public void setServerId(Identity serverId)
	{
		this.serverId = serverId;
	}

	/**
	 * @return The ServerId member Identity
	 */
	public Identity getServerId()
	{
		return serverId;
	}

	/**
	 * @return The index of the network interface used for the egress connection for
	 * this request.
	 * @see com.ibm.ws.odr.route.RouteMgr
	 */
	public int getLocalInterfaceIndex()
	{
		return localInterfaceIndex;
	}

	/**
	 * @param localInterfaceIndex The index of the network interface used for the egress connection for
	 * this request.
	 */
	public void setLocalInterfaceIndex(int localInterfaceIndex)
	{
		this.localInterfaceIndex = localInterfaceIndex;
	}

	/**
	 * @return debugging info about this request message or the service context
	 */
	private String msgToString()
	{
		// Uses a local copy of the field for the null check and the uses after it.
		SipProxyServiceContext spsc = sipProxyServiceContext;
		if (spsc == null)
			return toString();

		SIPMessage msg = spsc.getMessage();
		if (msg == null)
			return spsc.toString();

		StringBuffer sb = new StringBuffer();
		// Requests show their method. Responses show their result code name.
		if (msg.isRequest())
			sb.append(msg.getMethod());
		else
			sb.append(toName(msg.getResultCode()));
		sb.append(" from ");
		if (spsc.isServerConnection())
			sb.append("server at ");
		else
			sb.append("client at ");
		InetAddress inetAddr = spsc.getClientAddr();
		if (inetAddr != null)
			sb.append(inetAddr.getHostName());
		else
			sb.append("unknown");
		sb.append(":").append(spsc.getClientPort());
		sb.append(" callid=").append(getCallId());
		return sb.toString();
	}

	/**
	 * @return an english language name for typical SIP message result codes
	 */
	private String toName(int resultCode)
	{
		// Only three codes have names. Any other code is shown as its number, e.g. 486 gives
		// "486".
		String name;
		switch (resultCode)
		{
		case 100:
			name = "TRYING";
			break;
		case 180:
			name = "RINGING";
			break;
		case 200:
			name = "OK";
			break;
		default:
			name = Integer.toString(resultCode);
			break;
		}
		return name;
	}
	
	/**
	 * Instrument request resume events after being suspended for slow upstream replies
	 */
	@Override
	public void resume()
	{
		// A positive suspendStartTime means the request was suspended. The SIP_SUSPEND trace level
		// is the threshold in milliseconds, and 0 disables the record.
		if (suspendStartTime > 0)
		{
			long minimumResume = trContext.getTraceLevel(TrUtil.SIP_SUSPEND);
			if (minimumResume > 0)
			{
				long elapsedTime = System.currentTimeMillis() - suspendStartTime;
				if (elapsedTime > minimumResume)
				{
					TrRecordState trrs = trContext.beginRecord(TrUtil.SIP_SUSPEND);
					if (trrs != null)
						trContext.add(suspendedByWhom).add(elapsedTime).add(msgToString()).endRecord(trrs);
				}
			}
		}
		// Always called, whether or not a record was written.
		super.resume();
	}

	/**
	 * Select a target descriptor, tracing a rejection with the cluster
	 * details when no application server is available.
	 */
	@Override
	public TargetDescriptor selectTargetDescriptor() throws Exception
	{
		// A null result is traced as a rejection but still returned to the caller.
		TargetDescriptor td = super.selectTargetDescriptor();
		if (td == null)
		{
			String info = "no available application servers";
			if (xdCluster != null)
				info += "\n"+xdCluster.toString();
			reject(info);
		}
		return td;
	}
}
