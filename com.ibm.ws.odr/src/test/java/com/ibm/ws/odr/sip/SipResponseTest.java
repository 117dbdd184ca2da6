package com.ibm.ws.odr.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.route.XdEndPoint;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.sip.channel.SIPMessage;

import org.junit.Test;

/**
 * A response from a client to a request an application server sent through odr1 (the server's Via second, under
 * odr1's) is given the affinity of that server's end point and the service classification of its request (odr1's SIP
 * service rules: INVITE TC_Gold of SC_Gold, importance 90; the rest TC_Bronze of SC_Bronze, importance 10).
 */
public class SipResponseTest {
    private static SipProxyServiceContext response(String method, String... vias) throws Exception {
        // The status line, one line per Via, then the 5 fixed headers: vias.length + 6 lines in
        // all.
        String[] lines = new String[vias.length + 6];
        lines[0] = "SIP/2.0 200 OK";
        for (int i = 0; i < vias.length; i++) lines[i + 1] = "Via: " + vias[i];
        // The Call-ID is built from the method and the Via count, so each response in this class
        // has its own.
        System.arraycopy(new String[] { "From: <sip:app@sip.odrcell.example.com>;tag=77", "To: <sip:carol@client.example.com>;tag=88",
            "Call-ID: resp-" + method + vias.length + "@server", "CSeq: 1 " + method, "Content-Length: 0" }, 0, lines, vias.length + 1, 5);
        // Passing false means the response came from the client side, not on a server's
        // connection.
        return OdrTestHost.sip(Sip.UDP, false, lines);
    }

    /** Runs PROXY_RESPONSE_RECEIVED and returns the ODR's context, still attached before RESPONSE_SENT. */
    private static XdServiceContextImpl received(SipProxyServiceContext psc) throws Exception {
        // Only PROXY_RESPONSE_RECEIVED runs here, so the context stays attached and can be
        // inspected.
        assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.boot().doFilters(FilterPointName.PROXY_RESPONSE_RECEIVED, psc));
        return Sip.ctx(psc);
    }

    @Test
    public void aResponseGetsTheAffinityAndClassificationOfItsRequest() throws Exception {
        // odr1's Via on 5060 comes first and server1's on 5061 second, so the response gets
        // server1's affinity.
        SipProxyServiceContext psc = response("INVITE", "SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK-odr1", "SIP/2.0/UDP 127.0.0.1:5061;branch=z9hG4bK-s1");
        XdServiceContextImpl ctx = received(psc);
        XdEndPoint ep = ctx.getXdEndPoint();
        assertEquals("odrCell/node1/server1", ep.getServerPath());
        assertEquals("sipu", ep.getProtocol());
        assertSame(ep, psc.getTargetDescriptor());
        assertTrue(ctx.isAffinity());
        assertEquals("TC_Gold", ctx.getTransactionClassNode().getName());
        assertEquals("SC_Gold", ctx.getServiceClassNode().getName());
        assertEquals(90, ctx.getImportance());
        // the last filter sends it on and gives the context back
        assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.boot().doFilters(FilterPointName.RESPONSE_SENT, psc));
        // After RESPONSE_SENT the context has been released and holds no end point.
        assertNull(ctx.getXdEndPoint());

        // received= names the server's address when its sent-by is a host name
        ctx = received(response("BYE", "SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK-odr1", "SIP/2.0/UDP node2.example.com:5062;received=127.0.0.1;branch=z9hG4bK-s2"));
        assertEquals("odrCell/node2/server2", ctx.getXdEndPoint().getServerPath());
        assertEquals("TC_Bronze", ctx.getTransactionClassNode().getName());
        assertEquals(10, ctx.getImportance());
    }

    @Test
    public void viasThatNameNoServerOrNoneAtAll() throws Exception {
        // a response whose second Via is no server's end point passes on without affinity or classification
        SipProxyServiceContext psc = response("INVITE", "SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK-odr1", "SIP/2.0/UDP 127.0.0.1:5999;branch=z9hG4bK-x");
        // Port 5999 belongs to no server.
        XdServiceContextImpl ctx = received(psc);
        assertNull(ctx.getXdEndPoint());
        assertFalse(ctx.isAffinity());
        assertNull(ctx.getTransactionClassNode());

        // with one Via, that Via is taken as the server's and appended as the second
        psc = response("INVITE", "SIP/2.0/UDP 127.0.0.1:5062;branch=z9hG4bK-s2");
        // The single Via is copied, so the message now carries two identical Vias.
        assertEquals("odrCell/node2/server2", received(psc).getXdEndPoint().getServerPath());
        assertEquals(2, psc.getMessage().getNumberOfHeaderInstances(SIPMessage.HDR_VIA));
        assertEquals(psc.getMessage().retrieveHeaderInUTF8Format(SIPMessage.HDR_VIA, 0), psc.getMessage().retrieveHeaderInUTF8Format(SIPMessage.HDR_VIA, 1));

        // without a Via the response is dropped
        psc = response("INVITE");
        // A response with no Via at all is dropped.
        assertSame(SipFilterStatusCode.STATUS_FILTER_END, OdrTestHost.boot().doFilters(FilterPointName.PROXY_RESPONSE_RECEIVED, psc));
        assertNull(psc.getTargetDescriptor());

        // a response on a server's connection is not the ODR's to route
        psc = OdrTestHost.sip(Sip.UDP, true, "SIP/2.0 180 Ringing", "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK-c",
            "From: <sip:alice@client.example.com>;tag=1", "To: <sip:bob@sip.odrcell.example.com>;tag=2", "Call-ID: fromserver@client", "CSeq: 1 INVITE");
        // Passing true marks a response on a server's connection; it passes with no target set.
        assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.boot().doFilters(FilterPointName.PROXY_RESPONSE_RECEIVED, psc));
        assertNull(psc.getTargetDescriptor());
    }
}
