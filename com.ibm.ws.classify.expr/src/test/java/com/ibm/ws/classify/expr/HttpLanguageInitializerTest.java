/*
 * Appends rules in the HTTP classification language and evaluates them on requests parsed from raw
 * text. The tests cover header, cookie, query, client, XPath, credential and portal operands, and
 * the checking of literals when a rule is appended. Each rule set ends with a rule that has no
 * condition, which serves as the fallback. One part drives WsByteBufferInputStream directly over a
 * body split across buffers.
 */
package com.ibm.ws.classify.expr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.ws.classify.definitions.Protocols;
import com.ibm.ws.proxy.dwlm.http.NeedCompleteBodyException;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.classify.RuleParserException;
import com.ibm.wsspi.expr.Rules;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;
import com.ibm.wsspi.util.WsMapFactory;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HttpLanguageInitializerTest {

    // a request as the proxy received it; client "ip/host" (no name lookup), local 192.0.2.80:9080
    private static HttpProxyServiceContext request(String text, String client, boolean trusted) throws Exception {
        String[] c = client.split("/");
        // Pairs the parsed address bytes with the name after the slash, which clienthost then
        // sees; a client string without a slash fails here with an index exception.
        InetAddress clientAddr = InetAddress.getByAddress(c[1], InetAddress.getByName(c[0]).getAddress());
        return new HttpProxyServiceContext(new WsMapFactory(), text, "http", new InetSocketAddress(clientAddr, 40000),
                                           new InetSocketAddress(InetAddress.getByName("192.0.2.80"), 9080), trusted);
    }

    @Test
    public void rulesOverTheRequestOperandsChooseTheResult() throws Exception {
        Rules rules = Protocols.HTTP.createRules();
        // The $ suffix picks one named cookie or query parameter; the cookie is found inside a
        // header that holds two.
        rules.appendRule("uri LIKE '/shop/%' AND cookie$tier = 'gold' AND queryparm$lang IN ('fr', 'de')", "gold");
        rules.appendRule("header$X-Channel = 'mobile' AND clientipv4 LIKE '10.1.%.%'", "mobile-internal");
        rules.appendRule("clienthost LIKE '%.partner.com' AND port = 80", "partner");
        // A null condition holds for every request, so it goes last to act as the fallback.
        rules.appendRule(null, "default");

        String shop = "GET /shop/cart?lang=de&x=1 HTTP/1.1\r\nHost: www.example.com\r\nCookie: a=1; tier=gold\r\n\r\n";
        // The URI, the tier cookie and the lang parameter all match, so the first rule decides
        // even though the fallback also holds.
        assertEquals("gold", rules.getValue(request(shop, "10.1.2.3/pc1.intra.net", false)));
        // With the cookie changed, only the fallback holds: there is no X-Channel header and no
        // partner host name.
        assertEquals("default", rules.getValue(request(shop.replace("tier=gold", "tier=silver"), "10.1.2.3/pc1.intra.net", false)));

        // through a trusted plug-in the client is the one its $WSRA/$WSRH headers name, otherwise the connection's peer
        String mobile = "GET /news HTTP/1.1\r\nHost: www.example.com\r\nX-Channel: mobile\r\n$WSRA: 10.1.7.8\r\n"
            + "$WSRH: kiosk.partner.com\r\n\r\n";
        assertEquals("mobile-internal", rules.getValue(request(mobile, "192.168.0.5/plugin.dmz", true)));
        // When the connection is not trusted, the peer's own address and name are used, and these
        // match neither the second rule nor the third.
        assertEquals("default", rules.getValue(request(mobile, "192.168.0.5/plugin.dmz", false)));
        // A $WSRA address outside the pattern fails the second rule, which leaves the third, whose
        // host test the $WSRH name meets.
        assertEquals("partner", rules.getValue(request(mobile.replace("10.1.7.8", "172.16.0.9"), "192.168.0.5/plugin.dmz", true)));
    }

    @Test
    public void invalidHostAddressAndPortLiteralsAreRejectedWhenTheRuleIsAdded() throws Exception {
        // Each pair holds a condition and the message key it is rejected with; '10.1.%' fails even
        // though '10.1.%.%' was accepted in the first test, so an IPv4 pattern must keep four
        // parts.
        String[][] rejected = {
            { "clienthost = 'bad_host!'", "rule.validator.invalid.hostname" },
            { "serverhost LIKE 'a b.com'", "rule.validator.invalid.hostname" },
            { "clientipv4 = '256.1.1.1'", "rule.validator.invalid.ipv4address" },
            { "clientipv4 LIKE '10.1.%'", "rule.validator.invalid.ipv4address" },
            { "serveripv4 = '1234.1.1.1'", "rule.validator.invalid.ipv4address" },
            { "clientipv6 = '1:2:3:4:5:6:7'", "rule.validator.invalid.ipv6address" },
            { "clientipv6 = '12345:0:0:0:0:0:0:1'", "rule.validator.invalid.ipv6address" },
            { "serveripv6 = 'fe80:0:0:0:0:0:0:g'", "rule.validator.invalid.ipv6address" },
            { "port = 70000", "rule.validator.invalid.port" },
            { "port = -1", "rule.validator.invalid.port" },
            { "port = 'http'", "rule.validator.invalid.port" },
        };
        Rules rules = Protocols.HTTP.createRules();
        for (String[] r : rejected) {
            try {
                rules.appendRule(r[0], "x");
                fail("accepted: " + r[0]);
            } catch (RuleParserException e) {
                assertEquals(r[0], r[1], e.getMessageKey());
            }
        }
        // Rejected rules are not appended.
        assertEquals(0, rules.getRules().length);

        // A quoted pattern compared with = on port is accepted, unlike 'http', but it compares as
        // a plain string, so this first rule never decides.
        rules.appendRule("port = '8%'", "a pattern compared with =, as a string: false"); // port 9080
        // The value 65535, a full eight-group IPv6 address and LIKE on port are all accepted here;
        // several alternatives hold for the request, among them '90%' against 9080.
        rules.appendRule("clienthost LIKE '%.ibm.com' OR clientipv4 LIKE '10.%.1_.%' OR clientipv6 = 'fe80:0:0:0:0:0:0:1'"
                         + " OR serveripv4 = '192.0.2.80' OR port LIKE '90%' OR port = 65535", "ok");
        assertEquals("ok", rules.getValue(request("GET / HTTP/1.1\r\n\r\n", "10.2.15.3/a.example.org", false)));
    }

    @Test
    public void xpathOverTheRequestBody() throws Exception {
        Rules rules = Protocols.HTTP.createRules();
        // The xpath operand quotes the expression and then a prefix=namespace binding, each after
        // a $ sign; only the item with qty above 1 has sku A-1.
        rules.appendRule("method = 'POST' AND mimetype = 'text/xml'"
                         + " AND xpath$'/o:order/o:item[@qty > 1]/@sku'$'o=urn:orders' = 'A-1'", "bulk");
        rules.appendRule(null, "default");

        String body = "<o:order xmlns:o='urn:orders'><o:item sku='B-2' qty='1'/><o:item sku='A-1' qty='5'/></o:order>";
        String head = "POST /orders HTTP/1.1\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: ";
        HttpProxyServiceContext order = request(head + body.length() + "\r\n\r\n" + body, "10.1.2.3/pc1", false);
        assertEquals("bulk", rules.getValue(order));
        // the body is left for the proxy to forward
        assertEquals(body, order.getRequestBodyBuffers()[0].toString());
        // Eight bytes make this body complete, but the XPath finds no order item in it, so the
        // fallback applies.
        assertEquals("default", rules.getValue(request(head + "8\r\n\r\n<a>1</a>", "10.1.2.3/pc1", false)));

        // a body not all there: the proxy is asked to read it all first
        try {
            // Ten of the declared bytes never arrive, so evaluation throws instead of returning a
            // value.
            rules.getValue(request(head + (body.length() + 10) + "\r\n\r\n" + body, "10.1.2.3/pc1", false));
            fail("classified on part of the body");
        } catch (NeedCompleteBodyException expected) {
        }

        // a body in several buffers reads as one stream
        WsByteBuffer[] bufs = { WsByteBuffer.wrap("<a><b>x".getBytes(StandardCharsets.UTF_8)), null,
                                WsByteBuffer.wrap("y</b></a>".getBytes(StandardCharsets.UTF_8)) };
        // Consumes one byte, so the stream must start at this buffer's position; six of its seven
        // bytes remain.
        bufs[0].get();
        InputStream in = new WsByteBufferInputStream(bufs);
        // Six bytes come from the first buffer, none from the null entry and nine from the third
        // buffer.
        assertEquals(15, in.available());
        byte[] b = new byte[32];
        assertEquals(6, in.read(b, 0, 6));
        // Asks for 26 bytes but gets 9, because the drained first buffer and the null entry are
        // skipped.
        assertEquals(9, in.read(b, 6, 26));
        assertEquals(-1, in.read());
        assertEquals("a><b>xy</b></a>", new String(b, 0, 15, StandardCharsets.UTF_8));
        // Still six, because the stream reads through duplicates.
        assertEquals(6, bufs[0].remaining());

        // An unclosed predicate and a namespace binding without '=' are both rejected when the
        // rule is appended.
        for (String bad : new String[] { "xpath$'/o:order['$'o=urn:orders' = 'x'", "xpath$'/o:order'$'o' = 'x'" }) {
            try {
                rules.appendRule(bad, "x");
                fail("accepted: " + bad);
            } catch (RuleParserException expected) {
            }
        }
    }

    @Test
    public void credentialAndPortalOperands() throws Exception {
        // Registered under the name that the $corp suffix uses, and keyed by the token that the
        // LtpaToken2 cookie carries.
        ContextManagerFactory.getInstance().registerCredential("corp", "tok-123", new WSCredential() {
            public String getSecurityName() {
                return "alice";
            }

            public List getGroupIds() {
                return Arrays.asList("staff", "buyers");
            }

            public List getRoles() {
                return Arrays.asList("Manager");
            }
        });
        Rules rules = Protocols.HTTP.createRules();
        // groups compared with = matches when the named group is one of the credential's two
        // groups.
        rules.appendRule("uid$corp = 'alice' AND groups$corp = 'buyers' AND roles$corp IN ('Manager')", "buyer");
        rules.appendRule("virtualportal = 'sales'", "sales-portal");
        rules.appendRule(null, "default");
        assertEquals("buyer", rules.getValue(request("GET / HTTP/1.1\r\nCookie: LtpaToken2=tok-123\r\n\r\n", "10.0.0.1/h", false)));
        // An unknown token finds no credential, and no mapped resource is set for the portal rule.
        assertEquals("default", rules.getValue(request("GET / HTTP/1.1\r\nCookie: LtpaToken2=tok-999\r\n\r\n", "10.0.0.1/h", false)));

        // the portal is the URI segment after the web module's context root, "/" included
        ODCHelper odc = ODCHelper.getInstance();
        ODCNode cell = odc.mgr.getTree("target").getRoot().addChild(odc.cell, "portalTestCell");
        // Each case gives a context root, a request URI and the expected result; with the root
        // '/', the portal is the first segment of the URI.
        String[][] cases = { { "/", "/sales/home", "sales-portal" }, { "/wps", "/wps/sales/home", "sales-portal" },
                             { "/wps", "/wps/hr/home", "default" } };
        for (int i = 0; i < cases.length; i++) {
            ODCNode module = cell.addChild(odc.webModule, "portal" + i + ".war");
            module.setProperty(odc.webModuleContextRoot, cases[i][0]);
            HttpProxyServiceContext ctx = request("GET " + cases[i][1] + " HTTP/1.1\r\n\r\n", "10.0.0.1/h", false);
            // This mapped URI node under the module is how the portal operand reaches the context
            // root that it strips from the URI.
            ctx.setAttribute("dwlm.mapped-resource", module.addChild(odc.uri, "/*"));
            assertEquals(cases[i][0] + " " + cases[i][1], cases[i][2], rules.getValue(ctx));
        }
    }
}
