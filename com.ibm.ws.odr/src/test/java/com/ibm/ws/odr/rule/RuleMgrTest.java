/*
 * Tests how the SIP rule manager chooses route and SLA actions from the rules documents under
 * odr1's repository, and how it reacts when they change. The sample test asks the booted ODR's own
 * rule manager. The other tests point was.repository.root at a temporary copy of chosen documents,
 * edit the copy as text and build new RuleMgrImpl instances that read from there; @After points
 * the property back at the sample. Rebuilds follow config change events sent through the Admin
 * service, one event per document. A change of type 1 rebuilds nothing, while MODIFIED does.
 */
package com.ibm.ws.odr.rule;

import static org.junit.Assert.*;

import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * The rule half of SIP request routing: odr1's SIP routing and service rules (example/config), and changed copies of
 * them.
 */
public class RuleMgrTest {
    /**
     * Paths relative to the repository root, the same under the sample and under a copy.
     */
    private static final String RULES = "cells/odrCell/nodes/odrNode/servers/odr1/rules/";
    private static final String ROUTING = RULES + "routing_SIP_serverRequest/rules.xml";
    private static final String SERVICE = RULES + "service_SIP_serverRequest/rules.xml";
    private static String sampleRoot;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void bootOdr1() throws Exception {
        OdrTestHost.boot();
        // Saved so that @After can restore it after a test has switched to a copy.
        sampleRoot = System.getProperty("was.repository.root");
    }

    @After
    public void backToTheSample() {
        System.setProperty("was.repository.root", sampleRoot);
    }

    @Test
    public void theSampleRulesDecideByPriorityElseTheDefault() throws Exception {
        RuleMgrImpl rules = (RuleMgrImpl) OdrManagerFactory.getManager().getSipInstance();
        XdServiceContextImpl ctx = ctx("INVITE sip:bob@sip.odrcell.example.com");
        RouteActionImpl permit = (RouteActionImpl) rules.getRouteAction(ctx);
        // The string form is kind:algorithm:cluster. Type 0 is permit, while assertRejects expects
        // 1 for reject and the redirect case expects 2.
        assertEquals("permit:WRR:cluster=odrCell/sipCluster", permit.toString());
        assertEquals(0, permit.getType());
        assertEquals("odrCell/sipCluster", permit.selectCluster(ctx).getClusterPath());
        assertEquals("SC_Gold", rules.getSlaAction(ctx).getServiceClassNode().getName()); // TC_Gold's
        assertEquals(90, rules.getSlaAction(ctx).getImportance());

        assertEquals("SC_Bronze's, asked first", 10, rules.getSlaAction(ctx("MESSAGE sip:bob@sip.odrcell.example.com")).getImportance());
        assertEquals("TC_Bronze", rules.getSlaAction(ctx("MESSAGE sip:bob@sip.odrcell.example.com")).toString());
        assertRejects(403, rules, "PUBLISH sip:blocked@sip.odrcell.example.com"); // priority 1 before 2
        // carol's PUBLISH does not meet the blocked user's rule and reaches the 501 rule.
        assertRejects(501, rules, "PUBLISH sip:carol@sip.odrcell.example.com");
        RouteActionImpl redirect = (RouteActionImpl) rules.getRouteAction(ctx("INVITE sip:bob@old.example.com"));
        assertEquals(2, redirect.getType());
        assertEquals("sip:new.example.com", redirect.getRedirectURL());
    }

    @Test
    public void rulesAreSortedByPriorityAndRebuiltWhenTheirDocumentChanges() throws Exception {
        Path root = copy(ROUTING, SERVICE);
        edit(root, ROUTING, "priority=\"1\"", "priority=\"4\""); // the blocked user's rule, still first in the file
        RuleMgrImpl rules = new RuleMgrImpl(ProtocolSuite.SIP);
        // The priority now puts the blocked user's rule after the 501 rule, so its PUBLISH gets
        // 501 even though the rule is still first in the file. Its INVITE still ends at 403.
        assertRejects(501, rules, "PUBLISH sip:blocked@sip.odrcell.example.com");
        assertRejects(403, rules, "INVITE sip:blocked@sip.odrcell.example.com");

        // Both copies are edited before any event, and the manager keeps the rules it has already
        // built until an event about the document arrives.
        edit(root, ROUTING, "matchAction=\"permit:WRR:cluster=odrCell/sipCluster\"", "matchAction=\"reject:480\"");
        edit(root, SERVICE, "matchAction=\"TC_Gold\"", "matchAction=\"TC_Bronze\"");
        XdServiceContextImpl invite = ctx("INVITE sip:bob@sip.odrcell.example.com");
        fire(ROUTING, 1);
        // Type 1 is not MODIFIED, so the INVITE is still permitted.
        assertEquals("not rebuilt for another kind of change", 0, rules.getRouteAction(invite).getType());
        fire(ROUTING, ConfigChangeNotifier.MODIFIED);
        assertRejects(480, rules, "INVITE sip:bob@sip.odrcell.example.com");
        assertEquals("service rules not announced yet", "TC_Gold", rules.getSlaAction(invite).toString());
        fire(SERVICE, ConfigChangeNotifier.MODIFIED);
        assertEquals("TC_Bronze", rules.getSlaAction(invite).toString());
    }

    @Test
    public void missingAndMalformedRules() throws Exception {
        Path root = copy(ROUTING);
        // The copy holds only the routing document, so getSlaAction returns null.
        assertNull("no service rules: no SLA action", new RuleMgrImpl(ProtocolSuite.SIP).getSlaAction(ctx("INVITE sip:bob@sip.odrcell.example.com")));

        for (String action : new String[] { "permit:WRR", "reject:403:now", "reject:busy", "forward:sip:x.example.com", "redirect" }) {
            try {
                // Each string is malformed in a different way, and the test accepts any exception
                // its parsing throws.
                new RouteActionImpl(action, ProtocolSuite.SIP);
                fail(action);
            } catch (Exception expected) {
            }
        }
        // A non-numeric reject status makes building the manager fail as a whole, instead of the
        // rule being skipped.
        edit(root, ROUTING, "reject:501", "reject:five");
        try {
            new RuleMgrImpl(ProtocolSuite.SIP);
            fail("a rule with a malformed action");
        } catch (NumberFormatException expected) {
        }
    }

    private static void assertRejects(int status, RuleMgrImpl rules, String requestLine) throws Exception {
        RouteActionImpl action = (RouteActionImpl) rules.getRouteAction(ctx(requestLine));
        assertEquals(requestLine, 1, action.getType());
        assertEquals(requestLine, status, action.getStatusCode().getOrdinal());
    }

    // the context of a SIP request over TCP
    private static XdServiceContextImpl ctx(String requestLine) throws Exception {
        // The method is the text before the first space, so that CSeq names the same method as the
        // request line.
        String method = requestLine.substring(0, requestLine.indexOf(' '));
        return (XdServiceContextImpl) OdrManagerFactory.getManager().getXdServiceContext(OdrTestHost.sip(1, false,
            requestLine + " SIP/2.0", "Via: SIP/2.0/TCP 127.0.0.1:5070;branch=z9hG4bK-9", "From: <sip:alice@client.example.com>;tag=9",
            "To: <sip:bob@sip.odrcell.example.com>", "Call-ID: 9@client.example.com", "CSeq: 1 " + method, "Content-Length: 0"));
    }

    // a change of the document as the Admin service announces it
    private void fire(String uri, int changeType) {
        // The Admin service from the registry delivers the event to the listeners registered with
        // it, the rule managers among them.
        Admin admin = (Admin) WsServiceRegistry.getService(this, Admin.class);
        admin.fireConfigChange(new ConfigRepositoryEvent(new ConfigChangeNotifier(uri, changeType)));
    }

    // a repository holding copies of these documents of the sample, the one rule managers built from now on read
    private Path copy(String... documents) throws Exception {
        Path root = tmp.newFolder("config").toPath();
        for (String d : documents) {
            Files.createDirectories(root.resolve(d).getParent());
            // Each document keeps its relative path under the new root. Only the listed documents
            // are copied.
            Files.copy(Paths.get(sampleRoot, d), root.resolve(d));
        }
        // Only rule managers built after this switch read the copy. The booted manager keeps its
        // rules.
        System.setProperty("was.repository.root", root.toString());
        return root;
    }

    private static void edit(Path root, String document, String text, String replacement) throws Exception {
        String before = new String(Files.readAllBytes(root.resolve(document)), StandardCharsets.UTF_8);
        // Fails at once if the sample text is not there, because otherwise the edit would change
        // nothing without any notice.
        assertTrue("no " + text + " in " + document, before.contains(text));
        Files.write(root.resolve(document), before.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
    }
}
