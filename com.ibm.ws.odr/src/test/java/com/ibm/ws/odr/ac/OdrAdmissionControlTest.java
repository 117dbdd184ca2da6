/*
 * Tests how the ODR manager picks and shares one admission control per server once odr1 is booted
 * through OdrTestHost. Each test adds server nodes under an acNode of the booted cell in the ODC
 * tree and asks OdrManager.getAdmissionControl for them. setController writes a copy of the sample
 * cell.xml with another memoryOverloadController value into a temporary repository, points
 * was.repository.root at it and fires a config change through the Admin service, so the next
 * getAdmissionControl follows the new value. After every test the root goes back to the sample and
 * the change is fired again, so each test starts from the sample's controller.
 */
package com.ibm.ws.odr.ac;

import static org.junit.Assert.*;

import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.*;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Admission control as odr1 joins it: OdrManagerImpl.getAdmissionControl by the cell's memoryOverloadController (the
 * sample's 5.5, then changed copies of example/config), and AC5 following its server's serverMaxRate.
 */
public class OdrAdmissionControlTest {
    private static final XDODCHelper odc = XDODCHelper.getXdInstance();
    private static final String CELL_XML = "cells/odrCell/cell.xml";
    private static String sampleRoot;
    private static OdrManager mgr;
    private static ODCNode node;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void bootOdr1() throws Exception {
        OdrTestHost.boot();
        // Kept so backToTheSample can restore the root after setController has pointed it at a
        // temporary copy.
        sampleRoot = System.getProperty("was.repository.root");
        mgr = OdrManagerFactory.getManager();
        // The cell already exists from the boot (getChild, not addChild); servers added below get
        // paths such as odrCell/acNode/ac5, which the RouteMgr lookups use.
        node = TargetTree.getTree().getRoot().getChild(odc.cell, OdrTestHost.CELL).addChild(odc.node, "acNode");
    }

    // the sample's controller again
    @After
    public void backToTheSample() {
        // Runs after every test, including failed ones, so a changed controller never leaks into
        // the next test.
        System.setProperty("was.repository.root", sampleRoot);
        fireCellChange();
    }

    @Test
    public void ac5AdmitsWithinTheRateItsServerPublishes() throws Exception {
        ODCNode server = node.addChild(odc.server, "ac5");
        // The sample's controller gives AC5.
        AdmissionControl ac = mgr.getAdmissionControl(server, null);
        assertTrue(ac instanceof AC5);
        assertSame("the server's own, as RouteMgr holds it", ac, RouteMgr.getInstance().getServer("odrCell/acNode/ac5").getAdmissionControl());
        XdServiceContextImpl ctx = ctx();
        assertFalse("no rate published", ac.isEnabled());
        for (int i = 0; i < 10; i++) assertTrue(ac.shouldAdmit(ctx));

        // With bursts of 5, five requests take the whole bucket and the sixth is refused, since a
        // refill at one per 1000 s adds nearly nothing in between.
        server.setProperty(odc.serverMaxRate, Float.valueOf(0.001F)); // one per 1000 s, bursts of 5 (cell.xml)
        assertTrue(ac.isEnabled());
        for (int i = 0; i < 5; i++) assertTrue(ac.shouldAdmit(ctx));
        assertFalse(ac.shouldAdmit(ctx));

        // At 1000 per ms the 2 ms sleep refills the bucket, so five more are admitted.
        server.setProperty(odc.serverMaxRate, Float.valueOf(1000000F)); // 1000 per ms
        Thread.sleep(2);
        for (int i = 0; i < 5; i++) assertTrue(ac.shouldAdmit(ctx));
        // Clearing the rate disables the control, and it admits again.
        server.setProperty(odc.serverMaxRate, null);
        assertFalse(ac.isEnabled());
        assertTrue(ac.shouldAdmit(ctx));
    }

    @Test
    public void ac5FollowsItsServerAddedAgain() throws Exception {
        // The control is obtained for the first node, which is then removed and replaced at the
        // same path; it must see the rate set on the new node.
        AdmissionControl ac = mgr.getAdmissionControl(node.addChild(odc.server, "ac5again"), null);
        node.getChild(odc.server, "ac5again").remove(); // a new node in the tree at the same place
        node.addChild(odc.server, "ac5again").setProperty(odc.serverMaxRate, Float.valueOf(0.001F));
        assertTrue(ac.isEnabled());
    }

    @Test
    public void theCellsControllerChoosesTheAdmissionControl() throws Exception {
        // Parallel arrays: controller "5." + types[i] must yield classes[i]. Each type gets a
        // server of its own name, so an earlier server's cached control is never handed back.
        String[] types = { "1", "2", "3", "3b", "4", "4b", "5" };
        Class<?>[] classes = { AC1.class, AC2.class, AC3.class, AC3b.class, AC4.class, AC4b.class, AC5.class };
        for (int i = 0; i < types.length; i++) {
            setController("5." + types[i]);
            ODCNode server = node.addChild(odc.server, "type" + types[i]);
            AdmissionControl ac = mgr.getAdmissionControl(server, null);
            assertEquals(types[i], classes[i], ac.getClass());
            assertSame("one per server", ac, mgr.getAdmissionControl(server, null));
            assertSame(ac, RouteMgr.getInstance().getServer("odrCell/acNode/type" + types[i]).getAdmissionControl());
        }

        // AC1 by the server's importance level (serverMaxImportanceLevel, 100 when not published: admits everything)
        setController("5.1");
        ODCNode half = node.addChild(odc.server, "half");
        half.setProperty(odc.serverMaxImportanceLevel, Integer.valueOf(50));
        assertTrue(mgr.getAdmissionControl(half, null).isEnabled());
        assertFalse(mgr.getAdmissionControl(node.getChild(odc.server, "type1"), null).isEnabled());

        // An unknown type surfaces as a RuntimeException whose cause is the
        // IllegalArgumentException.
        setController("5.9");
        try {
            mgr.getAdmissionControl(half, null);
            fail("unknown type 9");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
        }
    }

    /**
     * A SIP INVITE over TCP (transport 1) from a client, turned into the XD context the controls
     * check.
     */
    private static XdServiceContextImpl ctx() throws Exception {
        return (XdServiceContextImpl) mgr.getXdServiceContext(OdrTestHost.sip(1, false, "INVITE sip:bob@sip.odrcell.example.com SIP/2.0",
            "Via: SIP/2.0/TCP 127.0.0.1:5070;branch=z9hG4bK-5", "From: <sip:alice@client.example.com>;tag=5",
            "To: <sip:bob@sip.odrcell.example.com>", "Call-ID: 5@client.example.com", "CSeq: 1 INVITE", "Content-Length: 0"));
    }

    // the sample's cell.xml with another memoryOverloadController, in a repository of its own, announced as the
    // Admin service announces a change
    private void setController(String value) throws Exception {
        // The rule gives each test a fresh folder, so every setController writes a repository of
        // its own.
        Path cellXml = tmp.getRoot().toPath().resolve(CELL_XML);
        String text = new String(Files.readAllBytes(Paths.get(sampleRoot, CELL_XML)), StandardCharsets.UTF_8);
        Files.createDirectories(cellXml.getParent());
        // Only the exact text value="5.5" is replaced.
        Files.write(cellXml, text.replace("value=\"5.5\"", "value=\"" + value + "\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("was.repository.root", tmp.getRoot().getPath());
        fireCellChange();
    }

    private static void fireCellChange() {
        Admin admin = (Admin) WsServiceRegistry.getService(OdrAdmissionControlTest.class, Admin.class);
        admin.fireConfigChange(new ConfigRepositoryEvent(new ConfigChangeNotifier(CELL_XML, ConfigChangeNotifier.MODIFIED)));
    }
}
