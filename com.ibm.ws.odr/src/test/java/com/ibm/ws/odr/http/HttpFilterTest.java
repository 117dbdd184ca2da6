/*
 * Tests the ODR's HTTP filters through the FilterManagerService that OdrTestHost.boot returns,
 * with the first request filter's debug trace switched on through a system property for the whole
 * class. Each test builds a request from raw text, runs REQUEST_RECEIVED, sets a response and runs
 * RESPONSE_SENT, then checks the $WsDebug<i> headers, the response body and the XdServiceContext
 * attribute. The first test also checks that a released context is handed to the next request
 * reset. The last test runs requests through the throttle filter and checks that a QueueMgr keeps
 * one queue per name.
 */
package com.ibm.ws.odr.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.throttle.ConfigMgr;
import com.ibm.ws.odr.throttle.QueueMgr;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.FilterWrapper;
import com.ibm.wsspi.proxy.filter.ProtocolName;
import com.ibm.wsspi.proxy.filter.http.HttpFilterStatusCode;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ODR's three HTTP filters as the host registers them (OdrManager.registerHttpFilter) and the proxy runs
 * them: the first request filter turns on the request's debug buffer for a $WsDebug header while its debug trace is
 * on, the throttle filter passes the request on, the last response filter returns the debug lines in $WsDebug<i>
 * headers and at the end of a body whose length no Content-Length fixes, and releases the request's XD context.
 */
public class HttpFilterTest {
    /**
     * TRACE is the trace specification property and DEBUG turns on debug for the first request
     * filter only.
     */
    private static final String TRACE = "com.ibm.ejs.ras.trace", DEBUG = "com.ibm.ws.odr.http.filter.HttpFirstRequestFilter=debug";
    private static FilterManagerService fms;

    @BeforeClass
    public static void boot() throws Exception {
        fms = OdrTestHost.boot();
        // Set once for the class; the test without the trace clears it and sets it back in a
        // finally block.
        System.setProperty(TRACE, DEBUG);
    }

    @Test
    public void aWsDebugHeaderBringsTheDebugLinesBack() throws Exception {
        // The registered priority Integer.MAX_VALUE puts the first request filter ahead of the
        // throttle's 10000.
        FilterWrapper[] chain = fms.getFilters(ProtocolName.HTTP, FilterPointName.REQUEST_RECEIVED);
        assertEquals("HttpFirstRequestFilter", chain[0].getName());
        assertEquals("HttpThrottleRequestFilter", chain[1].getName());

        HttpProxyServiceContext psc = request("GET /shop HTTP/1.1", "Host: www.odrcell.example.com", "$WsDebug: on");
        assertSame(HttpFilterStatusCode.STATUS_FILTER_SUCCESS, fms.doFilters(FilterPointName.REQUEST_RECEIVED, psc));
        XdServiceContextImpl xd = (XdServiceContextImpl) psc.getAttribute("XdServiceContext");
        // The manager hands back the same context the first filter stored on the exchange.
        assertSame(xd, OdrManagerFactory.getManager().getXdServiceContext(psc));
        assertTrue(xd.isDebugEnabled(null));
        // Added while debug is on, so it comes back as $WsDebug1, after the enabling line in
        // $WsDebug0.
        xd.debug("routed to server1");

        // No Content-Length, so the debug lines are appended to the body, each ended by a newline.
        psc.setResponse("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nhello\n");
        assertSame(HttpFilterStatusCode.STATUS_FILTER_SUCCESS, fms.doFilters(FilterPointName.RESPONSE_SENT, psc));
        assertEquals("debugging enabled by HttpFirstRequestFilter", psc.getResponse().getHeaderAsString("$WsDebug0"));
        assertEquals("routed to server1", psc.getResponse().getHeaderAsString("$WsDebug1"));
        // Two lines, numbered from 0, so no third header.
        assertNull(psc.getResponse().getHeaderAsString("$WsDebug2"));
        assertEquals("hello\ndebugging enabled by HttpFirstRequestFilter\nrouted to server1\n", body(psc));

        // the context is gone from the exchange, reset and back in the pool: the next request gets it, debug off
        assertNull(psc.getAttribute("XdServiceContext"));
        // This request gets the context the response filter just released.
        HttpProxyServiceContext next = request("GET /shop HTTP/1.1", "Host: www.odrcell.example.com");
        fms.doFilters(FilterPointName.REQUEST_RECEIVED, next);
        assertSame(xd, next.getAttribute("XdServiceContext"));
        assertSame(next, xd.getProxyServiceContext());
        // Reset means debug off and no buffered lines.
        assertTrue(!xd.isDebugEnabled(null) && xd.getAllDebug() == null);
    }

    @Test
    public void withoutTheHeaderNothingIsAdded() throws Exception {
        // The empty line before "{}" tells request() not to add a closing blank line, so the body
        // stays "{}".
        HttpProxyServiceContext psc = request("POST /order HTTP/1.1", "Host: h", "Content-Length: 2", "", "{}");
        fms.doFilters(FilterPointName.REQUEST_RECEIVED, psc);
        XdServiceContextImpl xd = (XdServiceContextImpl) psc.getAttribute("XdServiceContext");
        assertNotNull("the first filter obtains the request's context", xd);
        // Debug is off without the header, so the line is dropped.
        xd.debug("not kept");
        psc.setResponse("HTTP/1.1 201 Created\r\n\r\ndone");
        fms.doFilters(FilterPointName.RESPONSE_SENT, psc);
        assertNull(psc.getResponse().getHeaderAsString("$WsDebug0"));
        assertEquals("done", body(psc));
        assertNull(psc.getAttribute("XdServiceContext"));

        // a response that never had a request context (not through the ODR's request filters) passes untouched
        HttpProxyServiceContext other = request("GET / HTTP/1.1", "Host: h", "$WsDebug: on");
        other.setResponse("HTTP/1.1 304 Not Modified\r\n\r\n");
        assertSame(HttpFilterStatusCode.STATUS_FILTER_SUCCESS, fms.doFilters(FilterPointName.RESPONSE_SENT, other));
        assertNull(other.getResponse().getHeaderAsString("$WsDebug0"));
    }

    @Test
    public void aResponseWithoutBodyGetsTheDebugLinesAsBody() throws Exception {
        // A header value other than "on" turns debug on as well.
        HttpProxyServiceContext psc = request("DELETE /cart/1 HTTP/1.1", "Host: h", "$WsDebug: all");
        fms.doFilters(FilterPointName.REQUEST_RECEIVED, psc);
        // An empty body is given the debug lines as its body.
        psc.setResponse("HTTP/1.1 204 No Content\r\n\r\n");
        fms.doFilters(FilterPointName.RESPONSE_SENT, psc);
        assertEquals("debugging enabled by HttpFirstRequestFilter", psc.getResponse().getHeaderAsString("$WsDebug0"));
        assertEquals("debugging enabled by HttpFirstRequestFilter\n", body(psc));
    }

    @Test
    public void withoutTheDebugTraceTheHeaderBringsNothingBack() throws Exception {
        // Without the trace the header alone enables nothing.
        System.clearProperty(TRACE);
        try {
            HttpProxyServiceContext psc = request("GET /shop HTTP/1.1", "Host: h", "$WsDebug: on");
            fms.doFilters(FilterPointName.REQUEST_RECEIVED, psc);
            psc.setResponse("HTTP/1.1 200 OK\r\n\r\nhello");
            fms.doFilters(FilterPointName.RESPONSE_SENT, psc);
            assertNull(psc.getResponse().getHeaderAsString("$WsDebug0"));
            assertEquals("hello", body(psc));
        } finally {
            System.setProperty(TRACE, DEBUG);
        }
    }

    @Test
    public void aBodyOfFixedLengthKeepsItsLength() throws Exception {
        HttpProxyServiceContext psc = request("GET /shop HTTP/1.1", "Host: h", "$WsDebug: on");
        fms.doFilters(FilterPointName.REQUEST_RECEIVED, psc);
        // Content-Length 5 fixes the body, so the lines go only into headers and the body stays
        // "hello".
        psc.setResponse("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello");
        fms.doFilters(FilterPointName.RESPONSE_SENT, psc);
        assertEquals("debugging enabled by HttpFirstRequestFilter", psc.getResponse().getHeaderAsString("$WsDebug0"));
        assertEquals("hello", body(psc));
    }

    @Test
    public void theThrottleFilterPassesRequestsOnWithItsQueuePerName() throws Exception {
        for (int i = 0; i < 3; i++) {
            HttpProxyServiceContext psc = request("GET /a HTTP/1.1", "Host: h");
            assertSame(HttpFilterStatusCode.STATUS_FILTER_SUCCESS, fms.doFilters(FilterPointName.REQUEST_RECEIVED, psc));
            assertSame(HttpFilterStatusCode.STATUS_FILTER_SUCCESS, psc.getFilterStatus());
        }
        // A QueueMgr of its own over a new ConfigMgr, not the one the throttle filter uses;
        // getQueue returns the same queue for a repeated name, and toString gives the name.
        QueueMgr queues = new QueueMgr(new ConfigMgr());
        assertSame(queues.getQueue("foo"), queues.getQueue("foo"));
        assertNotSame(queues.getQueue("foo"), queues.getQueue("bar"));
        assertEquals("bar", queues.getQueue("bar").toString());
    }

    private static HttpProxyServiceContext request(String... lines) {
        // The text ends with a blank line unless the second-to-last line is empty, meaning the
        // caller passed a body after the separator: "POST /order HTTP/1.1", "Host: h",
        // "Content-Length: 2", "", "{}" becomes the headers, CRLF CRLF, then "{}".
        String text = String.join("\r\n", lines) + (lines[lines.length - 2].isEmpty() ? "" : "\r\n\r\n");
        return new HttpProxyServiceContext(fms.getWsMapFactory(), text, "http",
            new InetSocketAddress("127.0.0.1", 50001), new InetSocketAddress("127.0.0.1", 8080), false);
    }

    private static String body(HttpProxyServiceContext psc) {
        StringBuilder sb = new StringBuilder();
        // Joins the body buffers in order by their string forms.
        for (int i = 0; i < psc.getResponseBodyBuffers().length; i++) sb.append(psc.getResponseBodyBuffers()[i]);
        return sb.toString();
    }
}
