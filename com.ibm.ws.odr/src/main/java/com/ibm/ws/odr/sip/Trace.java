/*
 * Builds one-line debug traces of SIP messages the router receives, sends or drops. Each of those
 * three methods returns at once when this class's debug trace is off, so nothing is formatted.
 * Each line names the request method or response code and the call ID. Receive and send add the
 * whole message only when TraceVerbose debug is on, while drop always adds it.
 */
package com.ibm.ws.odr.sip;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor;
import com.ibm.wsspi.sip.channel.SIPMessage;

public class Trace {
    public static final TraceComponent tc = TrUtil.register(Trace.class);

    public static void receive(XdSipServiceContextImpl xdc) {
        if (!tc.isDebugEnabled()) return;

        if (xdc == null) {
            Tr.debug(tc, "receive - null XD context");
            return;
        }

        SipProxyServiceContext psc = xdc.getSipProxyServiceContext();
        SIPMessage sipMsg = psc.getMessage();
        StringBuffer buffer = new StringBuffer();
        buffer.append("receive ");
        if (sipMsg.isRequest()) buffer.append(sipMsg.getMethod());
        else buffer.append(toName(sipMsg.getResultCode()));
        buffer.append(" from ");
        // For receive, a message on a server connection is labelled as coming from the server;
        // send uses the opposite labels, so the same flag reads as going to the client.
        if (psc.isServerConnection()) buffer.append("server at ");
        else buffer.append("client at ");
        buffer.append(psc.getClientAddr().getHostName())
            .append(":")
            .append(psc.getClientPort());
        buffer.append(" callid=").append(xdc.getCallId());
        if (TraceVerbose.tc.isDebugEnabled()) buffer.append("\n").append(sipMsg.getStringRepresentation());
        Tr.debug(tc, buffer.toString());
    }

    public static void send(XdSipServiceContextImpl xdc) {
        if (!tc.isDebugEnabled()) return;

        if (xdc == null) {
            Tr.debug(tc, "send - null XD context");
            return;
        }

        SipProxyServiceContext psc = xdc.getSipProxyServiceContext();
        SIPMessage sipMsg = psc.getMessage();
        StringBuffer buffer = new StringBuffer();
        buffer.append("send ");
        if (sipMsg.isRequest()) buffer.append(sipMsg.getMethod());
        else buffer.append(toName(sipMsg.getResultCode()));
        buffer.append(" to ");
        if (psc.isServerConnection()) buffer.append("client at ");
        else buffer.append("server at ");
        SipTargetDescriptor std = psc.getSipTargetDescriptor();
        // With no target descriptor the destination is shown as unknown; a server name, when
        // present, is prefixed as name/host:port.
        if (std != null) {
            String serverName = std.getServerName();
            if (serverName != null) buffer.append(serverName).append("/");
            buffer.append(std.getRemoteHostname())
                .append(":")
                .append(std.getRemotePort());
        }
        else {
            buffer.append("unknown");
        }
        buffer.append(" callid=").append(xdc.getCallId());
        buffer.append(" affinity=").append(xdc.isAffinity());
        // Also records the affinity flag and the raw $WSODRINFO header text.
        buffer.append(" odrinfo=").append(sipMsg.getHeaderAsString("$WSODRINFO"));
        if (TraceVerbose.tc.isDebugEnabled()) buffer.append("\n").append(sipMsg.getStringRepresentation());
        Tr.debug(tc, buffer.toString());
    }

    public static void drop(XdSipServiceContextImpl xdc, String reason) {
        if (!tc.isDebugEnabled()) return;

        if (xdc == null) {
            Tr.debug(tc, "drop - null XD context");
            return;
        }

        SipProxyServiceContext psc = xdc.getSipProxyServiceContext();
        SIPMessage sipMsg = psc.getMessage();
        StringBuffer buffer = new StringBuffer();
        buffer.append("dropping ");
        if (sipMsg.isRequest()) buffer.append(sipMsg.getMethod());
        else buffer.append(sipMsg.getResultCode());
        buffer.append(" callid=").append(xdc.getCallId());
        buffer.append(" because ").append(reason);
        buffer.append("\n").append(sipMsg.getStringRepresentation());
        Tr.debug(tc, buffer.toString());
    }

    /**
     * Maps 100, 180 and 200 to TRYING, RINGING and OK; any other code, such as 486, comes back as
     * its decimal text.
     */
    private static String toName(int rc) {
        switch (rc) {
        case 100:
            return "TRYING";
        case 180:
            return "RINGING";
        case 200:
            return "OK";
        default:
            return Integer.toString(rc);
        }
    }
}
