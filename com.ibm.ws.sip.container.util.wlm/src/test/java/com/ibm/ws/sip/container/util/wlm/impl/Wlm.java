/*
 * Stands in for the host of the SIP container tests by setting up what the runtime would provide.
 * The static initializer runs once per JVM: it makes a temporary repository root with a logs
 * directory and points the repository and trace system properties at them. cellConfig writes
 * cells/<cell>/cell.xml under that root with a rising modification time, and odcServer gets or
 * builds the cell, node, server and cluster nodes in the ODC target tree. identity, request,
 * header, waitFor and the MBean helpers shape the input and the checks of each test.
 */
package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.ws.sip.container.servlets.SipMessage;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCTree;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * What the tests share, as the host would set it: the process identity, the cell's custom
 * properties in a configuration repository, the ODC cell and the trace output.
 */
final class Wlm {

    static final File ROOT;
    static final File TRACE_DIR;
    /**
     * The last modification time handed out, shared by every cellConfig call.
     */
    private static long stamp = 0;

    static {
        try {
            ROOT = Files.createTempDirectory("wlm").toFile();
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped, and the class stays unusable.
            throw new ExceptionInInitializerError(e);
        }
        TRACE_DIR = new File(ROOT, "logs");
        TRACE_DIR.mkdirs();
        // These properties are set before any test can read configuration or trace, because the
        // class loads on its first use.
        System.setProperty("was.repository.root", ROOT.getPath());
        System.setProperty("com.ibm.ws.trace.output", "true");
        System.setProperty("com.ibm.ws.trace.dir", TRACE_DIR.getPath());
        System.setProperty("com.ibm.ws.trace.process", "wlm");
    }

    private Wlm() {
    }

    /**
     * Also resets XD to on, zOS to off and the process type, undoing what a test may have changed.
     */
    static void identity(String cell, String node, String server, String serverType) {
        System.setProperty("was.cell.name", cell);
        System.setProperty("was.node.name", node);
        System.setProperty("was.server.name", server);
        System.setProperty("was.server.type", serverType);
        System.setProperty("was.process.type", "ManagedProcess");
        System.setProperty("was.xd.enabled", "true");
        System.setProperty("was.zos", "false");
    }

    /** Writes the cell's custom properties (name, value, name, value, ...). */
    static synchronized void cellConfig(String cell, String... nameValues) throws IOException {
        // The file lives at <root>/cells/<cell>/cell.xml.
        File f = new File(ROOT, "cells/" + cell + "/cell.xml");
        f.getParentFile().mkdirs();
        try (Writer w = new FileWriter(f)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<topology.cell:Cell xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:topology.cell=\"http://www.ibm.com/websphere/appserver/schemas/5.0/topology.cell.xmi\" name=\"" + cell + "\">\n");
            // The arguments are read in name and value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException at nameValues[i + 1].
            for (int i = 0; i < nameValues.length; i += 2)
                w.write("  <properties name=\"" + nameValues[i] + "\" value=\"" + nameValues[i + 1] + "\"/>\n");
            w.write("</topology.cell:Cell>\n");
        }
        // a new modification time for every version, however fast they follow each other
        stamp = Math.max(stamp + 1000, System.currentTimeMillis());
        f.setLastModified(stamp);
    }

    /** The server's ODC node (made, with its cluster, when missing). */
    static ODCNode odcServer(String cell, String node, String server) throws Exception {
        XDODCHelper odc = XDODCHelper.getXDInstance();
        ODCTree tree = odc.mgr.getTree("target");
        // Holding the tree's lock keeps two callers of this helper from adding the same child
        // twice.
        synchronized (tree) {
            ODCNode c = child(tree.getRoot(), odc.cell, cell);
            ODCNode n = child(c, odc.node, node);
            ODCNode s = n.getChild(odc.server, server);
            // The cluster, named <server>Cluster, is linked only when the server node is new;
            // later calls return the existing node as it is.
            if (s == null) {
                s = n.addChild(odc.server, server);
                s.link(child(c, odc.cluster, server + "Cluster"));
            }
            return s;
        }
    }

    private static ODCNode child(ODCNode parent, com.ibm.wsspi.odc.ODCNodeType type, String name) throws Exception {
        // Returns the existing child of that type and name, or adds it.
        ODCNode n = parent.getChild(type, name);
        return n != null ? n : parent.addChild(type, name);
    }

    /** The WLM private header. */
    static String header(String gw, String subClass, long wait, long proc1, String cls, long goal, boolean balanced) {
        // For example, header("gw", "sc", 5, 7, "gold", 100, true) gives
        // "r=gw,s=sc,w=5,p=7,f=gold,g=100,b"; without balanced, the ",b" is left out.
        return "r=" + gw + ",s=" + subClass + ",w=" + wait + ",p=" + proc1 + ",f=" + cls + ",g=" + goal + (balanced ? ",b" : "");
    }

    static SipMessage request(String method, String callId, String privateHeader) {
        // Header lines end with \n, and a blank line ends the message; the private header is added
        // only when one is given.
        return new SipMessage(method + " sip:app@example.com SIP/2.0\n"
                + "Call-ID: " + callId + "\n"
                + "From: <sip:alice@example.com>;tag=1\n"
                + "To: <sip:app@example.com>\n"
                + "CSeq: 1 " + method + "\n"
                + (privateHeader == null ? "" : SipMessageConstants.PRIVATE_HEADER_NAME + ": " + privateHeader + "\n")
                + "\n");
    }

    static MBeanServer mbeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    static void unregisterScpMBeans() throws Exception {
        // The pattern matches every SCPMBean, whatever its cell or process keys.
        for (ObjectName n : mbeanServer().queryNames(new ObjectName("WebSphere:type=SCPMBean,*"), null))
            mbeanServer().unregisterMBean(n);
    }

    /**
     * The condition is checked at least once, even with a timeout of 0; it is then polled every 50
     * ms until it holds (true) or the deadline passes (false).
     */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }
}
