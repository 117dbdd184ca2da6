package com.ibm.ws.odr.trace.sip;

import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;

/**
 * TraceComponent for SIP INVITE retransmission drops, registered through the
 * ODR Trace utility.
 */
public class InviteRetransmissionDrops {
	/**
	 * Registered once, when the class loads, under the shared ODR group and message bundle.
	 */
	public static final TraceComponent tc=TrUtil.register(InviteRetransmissionDrops.class);
}
