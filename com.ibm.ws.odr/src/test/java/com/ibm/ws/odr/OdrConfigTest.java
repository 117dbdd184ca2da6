/*
 * Checks OdrConfig against the sample configuration and against copies edited for each test. It
 * covers values read from cell.xml, the server's server.xml and proxy-settings.xml, the defaults
 * used for missing or malformed values, and re-reading when a change event names a modified
 * document. Before each test, system properties and this test's Admin service make the process act
 * as server odr1 of node odrNode in cell odrCell. After each test, the saved properties and the
 * previous service are put back.
 */
package com.ibm.ws.odr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.ws.management.service.Admin;
import com.ibm.wsspi.http.channel.HttpConstants;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** OdrConfig on the sample configuration (example/config) and on changed copies of it. */
public class OdrConfigTest {
    /**
     * The server directory, relative to the repository root, that matches the cell, node and
     * server names bootAsOdr1 sets.
     */
    private static final String SERVER_DIR = "cells/odrCell/nodes/odrNode/servers/odr1/";
    /**
     * Every property the tests set, including the repository root set by load, so that restore can
     * return each one to its earlier value.
     */
    private static final String[] SETTINGS = { "was.repository.root", "was.cell.name", "was.node.name", "was.server.name" };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<String, String> savedSettings = new HashMap<String, String>();
    private Object savedAdmin;
    private final Admin admin = new Admin();

    @Before
    public void bootAsOdr1() {
        // Recorded before anything is set; a null value stands for a property that was absent.
        for (String name : SETTINGS) savedSettings.put(name, System.getProperty(name));
        System.setProperty("was.cell.name", "odrCell");
        System.setProperty("was.node.name", "odrNode");
        System.setProperty("was.server.name", "odr1");
        // May be null when no Admin was registered, in which case restore removes the service.
        savedAdmin = WsServiceRegistry.getService(this, Admin.class);
        WsServiceRegistry.addService(Admin.class, admin);
    }

    @After
    public void restore() {
        for (String name : SETTINGS) {
            // Cleared rather than set, because System.setProperty rejects a null value with a
            // NullPointerException.
            if (savedSettings.get(name) == null) System.clearProperty(name);
            else System.setProperty(name, savedSettings.get(name));
        }
        if (savedAdmin == null) WsServiceRegistry.removeService(Admin.class);
        else WsServiceRegistry.addService(Admin.class, savedAdmin);
    }

    @Test
    public void readsTheSampleConfiguration() throws Exception {
        OdrConfig config = load(sampleConfig());

        // cell.xml: the properties it sets, the defaults of those it leaves out
        assertEquals("5", config.getAdmissionControlType());
        assertEquals(60000L, config.getMOPAveragingWindowInMs());
        assertEquals(5000L, config.getMOPIntervalLenInMs());
        assertEquals(0.8F, config.getMOPCrowbarHi(), 0F);
        assertEquals(0.6F, config.getAC3LowFraction(), 0F);
        assertEquals(5, config.getAC5BurstFactor());
        assertEquals(200L, config.getMinMillisBetweenInviteRetransmissions());
        assertEquals(0.9F, config.getMOPRampUpFactor(), 0F);
        assertEquals(300, config.getAC3TokenBucketMS());

        // server.xml: sip, sipu and http each their own code
        assertEquals(480, config.getSipOverloadErrorCode().getOrdinal());
        assertEquals(486, config.getSipuOverloadErrorCode().getOrdinal());
        assertEquals(429, config.getHttpOverloadErrorCode().getOrdinal());

        // proxy-settings.xml
        assertEquals("sip.odrcell.example.com", config.getLoadBalancerClusterAddress());
    }

    @Test
    public void aChangeEventRereadsTheChangedDocument() throws Exception {
        File root = copyOfSample();
        OdrConfig config = load(root);

        // The controller value becomes '4.4b', whose part after the dot is '4b'.
        edit(root, "cells/odrCell/cell.xml", "value=\"5.5\"", "value=\"4.4b\"");
        edit(root, "cells/odrCell/cell.xml", "<properties name=\"AC5.BurstFactor\" value=\"5\"/>", "");
        edit(root, SERVER_DIR + "server.xml", "<properties name=\"http.overload.error\" value=\"429\"/>", "");
        edit(root, SERVER_DIR + "server.xml", "value=\"480\"", "value=\"500\"");
        edit(root, SERVER_DIR + "proxy-settings.xml", "sip.odrcell.example.com", "lb2.example.com");

        // not re-read before the event, nor on another kind of change
        admin.fireConfigChange(new ConfigRepositoryEvent(new ConfigChangeNotifier("cells/odrCell/cell.xml", 1)));
        assertEquals("5", config.getAdmissionControlType());
        assertEquals(480, config.getSipOverloadErrorCode().getOrdinal());

        admin.fireConfigChange(new ConfigRepositoryEvent(modified("cells/odrCell/cell.xml")));
        assertEquals("4b", config.getAdmissionControlType());
        assertEquals(3, config.getAC5BurstFactor()); // left out now: back to its default
        assertEquals(480, config.getSipOverloadErrorCode().getOrdinal()); // server.xml not announced yet

        // One event can announce several documents, and each document it names is re-read.
        admin.fireConfigChange(new ConfigRepositoryEvent(modified(SERVER_DIR + "server.xml"), modified(SERVER_DIR + "proxy-settings.xml")));
        assertEquals(500, config.getSipOverloadErrorCode().getOrdinal());
        assertEquals(486, config.getSipuOverloadErrorCode().getOrdinal());
        // The http property was removed, so the code returns to the default status object itself,
        // which is compared by identity.
        assertSame(HttpConstants.STATUS_UNAVAILABLE, config.getHttpOverloadErrorCode());
        assertEquals("lb2.example.com", config.getLoadBalancerClusterAddress());
    }

    @Test
    public void aMalformedControllerIsReportedAndTheOthersApply() throws Exception {
        File root = copyOfSample();
        // A controller value without a dot is malformed; it is logged, and the type keeps its
        // default of '5'.
        edit(root, "cells/odrCell/cell.xml", "value=\"5.5\"", "value=\"4\"");
        // A non-numeric averaging window falls back to its default, while the interval and the
        // burst factor keep the sample's values.
        edit(root, "cells/odrCell/cell.xml", "value=\"60000\"", "value=\"sixty\"");

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Captures standard output as UTF-8 so the test can read what loading logs.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        OdrConfig config;
        try {
            config = load(root);
        } finally {
            System.setOut(out);
        }

        String logged = new String(log.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(logged, logged.contains("'memoryOverloadController' must be of the form '#.#': 4"));
        assertTrue(logged, logged.contains("sixty"));
        assertEquals("5", config.getAdmissionControlType());
        // 180000 is the default that whatIsLeftOutTakesItsDefault expects, while 5000 differs from
        // the default of 10000 and so still comes from the file.
        assertEquals(180000L, config.getMOPAveragingWindowInMs());
        assertEquals(5000L, config.getMOPIntervalLenInMs());
        assertEquals(5, config.getAC5BurstFactor());
    }

    @Test
    public void whatIsLeftOutTakesItsDefault() throws Exception {
        File root = copyOfSample();
        // Drops every self-closing properties element from cell.xml, which leaves each of those
        // settings at its default.
        edit(root, "cells/odrCell/cell.xml", "<properties [^>]*/>", "");
        edit(root, SERVER_DIR + "server.xml", "<properties [^>]*/>", "");
        edit(root, SERVER_DIR + "proxy-settings.xml", " isEnabled=\"true\"", ""); // a host, but no enabling

        OdrConfig config = load(root);

        assertEquals("5", config.getAdmissionControlType());
        assertEquals(180000L, config.getMOPAveragingWindowInMs());
        assertEquals(10000L, config.getMOPIntervalLenInMs());
        assertEquals(1, config.getMOPDefaultInitialMaxRatePerSec());
        assertEquals(1.0F, config.getMOPRampDownFactor(), 0F);
        assertEquals(0.95F, config.getMOPMinRampUpRateFactor(), 0F);
        assertEquals(0.95F, config.getMOPMaxZoneFactor(), 0F);
        assertEquals(2000, config.getMOPStorageServiceWaitTimeInMs());
        assertEquals(0.2F, config.getMOPCrowbarLo(), 0F);
        assertEquals(0.7F, config.getMOPCrowbarHi(), 0F);
        assertEquals(3000, config.getAC3AveragingIntervalInMs());
        assertEquals(60, config.getAC3NumAveragingIntervals());
        assertEquals(0.5F, config.getAC3LowFraction(), 0F);
        assertEquals(3, config.getAC5BurstFactor());
        assertEquals(0L, config.getMinMillisBetweenInviteRetransmissions());
        // With no property for it, each overload code is the default status object itself.
        assertSame(HttpConstants.STATUS_UNAVAILABLE, config.getSipOverloadErrorCode());
        assertSame(HttpConstants.STATUS_UNAVAILABLE, config.getSipuOverloadErrorCode());
        assertSame(HttpConstants.STATUS_UNAVAILABLE, config.getHttpOverloadErrorCode());
        assertNull(config.getLoadBalancerClusterAddress());
    }

    @Test
    public void aDisabledSprayersHostIsNoClusterAddress() throws Exception {
        File root = copyOfSample();
        // The host stays but its enabling is switched off, which removes the address just as
        // leaving the flag out does.
        edit(root, SERVER_DIR + "proxy-settings.xml", "isEnabled=\"true\"", "isEnabled=\"false\"");
        assertNull(load(root).getLoadBalancerClusterAddress());
    }

    // A fresh OdrConfig on the given repository, listening to this test's Admin (getInstance keeps one per process).
    private static OdrConfig load(File repositoryRoot) throws Exception {
        // Read when the constructor runs, so it must be set first; restore puts the previous root
        // back after the test.
        System.setProperty("was.repository.root", repositoryRoot.getPath());
        Constructor<OdrConfig> ctor = OdrConfig.class.getDeclaredConstructor();
        // Opened by reflection so that this class can call the constructor whatever its access
        // level.
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    private static ConfigChangeNotifier modified(String uri) {
        return new ConfigChangeNotifier(uri, ConfigChangeNotifier.MODIFIED);
    }

    private static File sampleConfig() {
        // Uses the basedir property when it is set, otherwise the working directory, and looks for
        // the sample beside that directory.
        File dir = new File(System.getProperty("basedir", System.getProperty("user.dir")), "../example/config");
        assertTrue("sample configuration not found: " + dir, dir.isDirectory());
        return dir;
    }

    private File copyOfSample() throws IOException {
        Path from = sampleConfig().toPath();
        // A temporary folder that the rule removes after the test, so edits never touch the sample
        // itself.
        Path to = tmp.newFolder("config").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    Path target = to.resolve(from.relativize(p).toString());
                    // Only regular files are copied, so each file's target directories are created
                    // here.
                    Files.createDirectories(target.getParent());
                    Files.copy(p, target);
                }
            }
        }
        return to.toFile();
    }

    private static void edit(File root, String document, String regex, String replacement) throws IOException {
        Path file = new File(root, document).toPath();
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        String changed = text.replaceAll(regex, replacement);
        // An edit that changes nothing fails the test, so a sample that no longer contains the
        // text cannot let a check pass without the edit having been made.
        assertTrue("no " + regex + " in " + document, !changed.equals(text));
        Files.write(file, changed.getBytes(StandardCharsets.UTF_8));
    }
}
