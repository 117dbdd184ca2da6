/*
 * Boots the test host once, copies the example configuration tree into a temporary folder and
 * points the was.repository.root property at the copy, then sends HTTP requests through route().
 * route() runs the proxy's REQUEST_RECEIVED filters and then the DWLM target selector, and each
 * test reads the route action, target server and XD context classes back from the resulting
 * context. rulesTheSampleLacks rewrites the copied rules.xml and announces each change through the
 * Admin service. Its finally block writes back the text saved at boot and announces again, so
 * tests that run after it see the original rules.
 */
package com.ibm.ws.odr.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.xd.dwlm.client.XDDWLMClientServiceContextImpl;
import com.ibm.ws.xd.dwlm.client.XDTargetSelectorImpl;
import com.ibm.ws.xd.dwlm.client.XDTargetServerImpl;
import com.ibm.wsspi.dwlm.client.DWLMClientFactory;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.odr.rule.RouteAction;
import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTTP requests classified and routed by odr1's HTTP routing and service rules as the host's DWLM step asks for
 * them (XDTargetSelectorImpl.selectTarget), the service rule's classes carried into the request's XD context. The
 * rules are read from a copy of the sample configuration (identical to it until a test changes its rules and
 * announces the change, as an administrator would).
 */
public class HttpRoutingTest {
    /**
     * Relative to the repository root: writeRules and the finally block resolve it under the copy,
     * and announce names the changed document with it.
     */
    private static final String RULES = "cells/odrCell/nodes/odrNode/servers/odr1/rules/routing_HTTP_serverRequest/rules.xml";
    /**
     * Supplies the cell, node and server node types and the property keys used to walk TargetTree
     * and to set maintenance mode.
     */
    private static final XDODCHelper odc = XDODCHelper.getXdInstance();

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set once in bootOdr1OnACopy; route() and respond() both drive their requests through it.
     */
    private static FilterManagerService fms;
    /**
     * root is the copy's top folder; sampleRules is its rules.xml text as copied; savedRoot is the
     * property value before boot, put back after all tests.
     */
    private static File root;
    private static String sampleRules, savedRoot;

    @BeforeClass
    public static void bootOdr1OnACopy() throws Exception {
        // Booted before the copy is made; the property is switched afterwards, and that is early
        // enough because the rule manager reads the repository only when the first request
        // arrives.
        fms = OdrTestHost.boot();
        savedRoot = System.getProperty("was.repository.root");
        // Resolved against the working directory, so the tests must run from a folder that has
        // ../example/config beside it.
        Path from = new File("../example/config").toPath();
        root = tmp.newFolder("config");
        // Files.walk keeps directory handles open, so the stream is closed by try-with-resources;
        // it yields each directory before its contents, so createDirectories always runs before a
        // file is copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Maps each source path to the same relative place under root; the start path
                // relativizes to an empty path and resolves to root itself, which
                // createDirectories accepts because it already exists.
                Path to = root.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        // the HTTP rule manager, made on the first request, reads the copy
        System.setProperty("was.repository.root", root.getPath());
        // Read from the copy, so the restore in rulesTheSampleLacks writes back exactly the copied
        // bytes.
        sampleRules = new String(Files.readAllBytes(new File(root, RULES).toPath()), StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void restore() {
        System.setProperty("was.repository.root", savedRoot);
    }

    @Test
    public void aRequestIsPermittedToItsClusterWithItsServiceClass() throws Exception {
        XDDWLMClientServiceContextImpl gold = route("GET /shop/cart?item=42 HTTP/1.1", "Host: www.odrcell.example.com", "Tenant: gold");
        XDTargetServerImpl server = gold.getTargetServer();
        // Weighted round robin picks the member, so only the shape of the name is checked: node1
        // or node2, server1 or server2 under odrCell.
        assertTrue(String.valueOf(server), String.valueOf(server).matches("odrCell/node[12]/server[12]"));
        assertEquals("permit:WRR:cluster=odrCell/sipCluster", String.valueOf(gold.getRouteAction()));
        RouteAction action = action(gold);
        // In these tests type 0 is a permit, 1 a reject with a status code, 2 a redirect and 3 a
        // local resource, as the assertions on each kind show.
        assertEquals(0, action.getType());
        assertFalse(action.isSticky() || action.isMaintMode());
        assertEquals("WRR", action.getMCRPString());
        assertEquals("http", gold.getTargetEndPoint().getProtocol());

        // The manager hands back the very XD context the DWLM context carries, not a copy.
        XdServiceContextImpl xd = (XdServiceContextImpl) OdrManagerFactory.getManager().getXdServiceContext(gold);
        assertSame(gold.getXdServiceContext(), xd);
        assertEquals("sipCluster TC_Gold SC_Gold gold-response-time 90", classes(xd));
        // The same host without a Tenant header lands in the bronze classes instead of gold.
        XdServiceContextImpl bronze = xd(route("POST /shop/order HTTP/1.1", "Host: www.odrcell.example.com"));
        assertEquals("sipCluster TC_Bronze SC_Bronze bronze-discretionary 10", classes(bronze));

        // The Host header carries a port here; the sticky rule still matches it and a target is
        // still chosen.
        XDDWLMClientServiceContextImpl sticky = route("GET /cart HTTP/1.1", "Host: sticky.example.com:8080");
        assertTrue(action(sticky).isSticky());
        assertEquals("sipCluster TC_Bronze SC_Bronze bronze-discretionary 10", classes(xd(sticky)));
        assertTrue(sticky.getTargetServer() != null);
    }

    @Test
    public void rejectRedirectAndNoMatch() throws Exception {
        // The /admin request carries the gold tenant, so the reject and the gold classification
        // are seen together.
        XDDWLMClientServiceContextImpl admin = route("GET /admin/users HTTP/1.1", "Host: www.odrcell.example.com", "Tenant: gold");
        assertEquals(1, action(admin).getType());
        assertEquals(403, action(admin).getStatusCode().getOrdinal());
        // A reject chooses no server, and the cluster in its classes is null for the same reason.
        assertNull(admin.getTargetServer());
        assertEquals("the service rule still classifies it", "null TC_Gold SC_Gold gold-response-time 90", classes(xd(admin)));

        XDDWLMClientServiceContextImpl old = route("GET /old HTTP/1.1", "Host: www.odrcell.example.com");
        assertEquals(2, action(old).getType());
        assertEquals("http://www.example.com/new", action(old).getRedirectURL());
        assertNull(old.getTargetServer());

        // "/old/x" is not "/old": the catch-all permit
        assertEquals(0, action(route("GET /old/x HTTP/1.1", "Host: h")).getType());

        // no rule holds for "*": no action, no classes, though its XD context is the gold request's, released
        respond(admin);
        // respond(admin) must run first so that the gold request's context is back in the pool for
        // this request to take.
        XDDWLMClientServiceContextImpl none = route("OPTIONS * HTTP/1.1", "Host: www.odrcell.example.com", "Tenant: silver");
        assertNull(none.getRouteAction());
        assertNull(none.getSlaAction());
        assertNull(none.getTargetServer());
        // The reused context shows no cluster or classes and importance -1, so nothing from the
        // gold request is left in it.
        assertEquals("null null null null -1", classes(xd(none)));
    }

    @Test
    public void rulesTheSampleLacks() throws Exception {
        // The node is looked up once so the finally block can reset the same node.
        ODCNode server1 = TargetTree.getTree().getRoot().getChild(odc.cell, "odrCell").getChild(odc.node, "node1").getChild(odc.server, "server1");
        // Priorities decide overlaps: /static/logo.png matches priority 1 and 3 and gets the local
        // resource, and /a?beta=yes matches 2 and 3 and gets the 599 reject, so the lower number
        // wins.
        writeRules(
            "<matchRules priority=\"1\" matchExpression=\"virtualhost = 'mm.example.com'\" matchAction=\"permitMM:WRR:cluster=sipCluster\"/>",
            "<matchRules priority=\"1\" matchExpression=\"virtualhost = 'smm.example.com'\" matchAction=\"permitstickyMM:WRR:cluster=sipCluster\"/>",
            "<matchRules priority=\"1\" matchExpression=\"uri LIKE '/static/%'\" matchAction=\"localResource:/var/www/static\"/>",
            "<matchRules priority=\"2\" matchExpression=\"queryparm$beta = 'yes'\" matchAction=\"reject:599\"/>",
            "<matchRules priority=\"3\" matchExpression=\"uri LIKE '/%'\" matchAction=\"permit:WRR:cluster=sipCluster\"/>");
        // Any value other than "false" is expected here to keep server1 from plain permits but not
        // from ...MM permits.
        server1.setProperty(odc.serverMaintenanceMode, "break");
        try {
            // server1 in maintenance: a permit goes to server2 only, a ...MM permit to either
            String plain = "", mm = "";
            // Four rounds of each kind give the round robin enough picks to reach both members
            // when both are eligible.
            for (int i = 0; i < 4; i++) {
                plain += route("GET /a HTTP/1.1", "Host: h").getTargetServer() + " ";
                XDDWLMClientServiceContextImpl wlm = route("GET /a HTTP/1.1", "Host: mm.example.com");
                assertTrue(action(wlm).isMaintMode() && !action(wlm).isSticky());
                mm += wlm.getTargetServer() + " ";
            }
            assertFalse(plain, plain.contains("server1"));
            assertTrue(mm, mm.contains("server1"));
            RouteAction smm = action(route("GET /a HTTP/1.1", "Host: smm.example.com"));
            assertTrue(smm.isMaintMode() && smm.isSticky());

            XDDWLMClientServiceContextImpl local = route("GET /static/logo.png HTTP/1.1", "Host: h");
            assertEquals(3, action(local).getType());
            assertEquals("/var/www/static", action(local).getLocalResourcePath());
            assertNull(local.getTargetServer());
            assertEquals(599, action(route("GET /a?beta=yes HTTP/1.1", "Host: h")).getStatusCode().getOrdinal());

            // a malformed action: the change is refused and the rules in force stay
            try {
                // The malformed file stays on disk until the finally block rewrites it; the test
                // expects announce to throw with the rule manager's error as the cause.
                writeRules("<matchRules priority=\"1\" matchExpression=\"uri LIKE '/%'\" matchAction=\"permit:WRR\"/>");
                fail("malformed permit accepted");
            } catch (RuntimeException e) {
                assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("invalid PERMIT action"));
            }
            // The /static rule from the earlier write still applies, so the rules loaded before
            // the refused change are still in force.
            assertEquals(3, action(route("GET /static/a HTTP/1.1", "Host: h")).getType());
        } finally {
            // Maintenance mode is reset first, then the file is rewritten before it is announced,
            // so the rule manager rereads the restored text.
            server1.setProperty(odc.serverMaintenanceMode, "false");
            Files.write(new File(root, RULES).toPath(), sampleRules.getBytes(StandardCharsets.UTF_8));
            announce();
        }
    }

    // the host's part for one request: the proxy's request filters, then the DWLM step
    static XDDWLMClientServiceContextImpl route(String... head) throws Exception {
        HttpProxyServiceContext psc = new HttpProxyServiceContext(fms.getWsMapFactory(), String.join("\r\n", head) + "\r\n\r\n",
            "http", new InetSocketAddress("127.0.0.1", 50000), new InetSocketAddress("127.0.0.1", 8080), false);
        fms.doFilters(FilterPointName.REQUEST_RECEIVED, psc);
        // Built after the filters have run, so the DWLM context wraps the request the filters
        // already processed; selectTarget then fills in its route action, target and XD context.
        XDDWLMClientServiceContextImpl wlm = new XDDWLMClientServiceContextImpl(psc);
        ((XDTargetSelectorImpl) DWLMClientFactory.getDWLMClient().getTargetSelector()).selectTarget(wlm);
        return wlm;
    }

    // the response sent: the last response filter releases the request's XD context to its pool
    static void respond(XDDWLMClientServiceContextImpl wlm) throws Exception {
        // A minimal 200 response has to be set before the RESPONSE_SENT filters run.
        wlm.getHttpProxyServiceContext().setResponse("HTTP/1.1 200 OK\r\n\r\n");
        fms.doFilters(FilterPointName.RESPONSE_SENT, wlm.getHttpProxyServiceContext());
    }

    private static RouteAction action(XDDWLMClientServiceContextImpl wlm) {
        // Returns null when no rule matched; casting null does not fail.
        return (RouteAction) wlm.getRouteAction();
    }

    private static XdServiceContextImpl xd(XDDWLMClientServiceContextImpl wlm) {
        return (XdServiceContextImpl) wlm.getXdServiceContext();
    }

    // cluster, transaction class, service class, goal and importance of the request's XD context
    private static String classes(XdServiceContextImpl xd) {
        // Fields are joined with single spaces, and a missing node prints as "null" through
        // name().
        return name(xd.getClusterNode()) + " " + name(xd.getTransactionClassNode()) + " " + name(xd.getServiceClassNode())
            + " " + name(xd.getServiceGoalNode()) + " " + xd.getImportance();
    }

    private static String name(ODCNode node) {
        return node == null ? null : node.getName();
    }

    private static void writeRules(String... rules) throws Exception {
        // Replaces the whole rules file with exactly the rules given, one per line inside a Rules
        // element.
        String xml = "<Rules>\n  " + String.join("\n  ", rules) + "\n</Rules>\n";
        Files.write(new File(root, RULES).toPath(), xml.getBytes(StandardCharsets.UTF_8));
        announce();
    }

    private static void announce() {
        Admin admin = (Admin) WsServiceRegistry.getService(HttpRoutingTest.class, Admin.class);
        // The exception that rulesTheSampleLacks expects is thrown from this call, so the change
        // event is delivered and its failure surfaces before fireConfigChange returns.
        admin.fireConfigChange(new ConfigRepositoryEvent(new ConfigChangeNotifier(RULES, ConfigChangeNotifier.MODIFIED)));
    }
}
