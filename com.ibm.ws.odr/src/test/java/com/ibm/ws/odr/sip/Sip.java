package com.ibm.ws.odr.sip;

import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SIP messages of a client at 127.0.0.1:5070 for the SIP tests, delivered through OdrTestHost. */
class Sip {
    /**
     * UDP is 0, which matches the transport type 0 the tests read from target descriptors.
     */
    static final int UDP = 0, TCP = 1;

    /** A request with the given Request-URI and Call-ID; extra headers go first. */
    static SipProxyServiceContext request(int transport, String method, String uri, String callId, String... extra) throws Exception {
        List<String> lines = new ArrayList<String>();
        lines.add(method + " " + uri + " SIP/2.0");
        // Extra headers go right after the request line, ahead of Via.
        lines.addAll(Arrays.asList(extra));
        lines.addAll(Arrays.asList("Via: SIP/2.0/" + (transport == UDP ? "UDP" : "TCP") + " 127.0.0.1:5070;branch=z9hG4bK-" + callId,
            "Max-Forwards: 70", "From: <sip:alice@client.example.com>;tag=1001", "To: <sip:bob@sip.odrcell.example.com>",
            "Call-ID: " + callId, "CSeq: 1 " + method, "Contact: <sip:alice@127.0.0.1:5070>", "Content-Length: 0"));
        // Passing false means the message did not arrive on a server's connection; SipResponseTest
        // passes true for that case.
        return OdrTestHost.sip(transport, false, lines.toArray(new String[0]));
    }

    static SipProxyServiceContext invite(int transport, String callId) throws Exception {
        return request(transport, "INVITE", "sip:bob@sip.odrcell.example.com", callId);
    }

    /** The ODR's context of the message while it is attached (before the last filter released it). */
    static XdServiceContextImpl ctx(SipProxyServiceContext psc) {
        // Null once the last filter has released the context.
        return (XdServiceContextImpl) psc.getAttribute("XdServiceContext");
    }
}
