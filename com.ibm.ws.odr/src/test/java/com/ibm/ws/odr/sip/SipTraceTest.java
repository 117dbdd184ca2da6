/*
 * Drives SIP messages through a booted odr1 and reads the two kinds of trace they leave. The first
 * test captures the debug lines printed to standard output. The others read the sip.message
 * records from the trace file in a temporary directory. records() keeps a running count, seen, so
 * each call returns only the records written since the previous call. Every record test first sets
 * its own trace spec, because the tests share the manager and one trace file.
 */
package com.ibm.ws.odr.sip;

import static com.ibm.ws.odr.sip.Sip.TCP;
import static com.ibm.ws.odr.sip.Sip.UDP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.sip.route.OdrClusterViewMgr;
import com.ibm.ws.trace.TrManagerImpl;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.trace.TrManager;
import com.ibm.wsspi.trace.TrManagerFactory;
import com.ibm.wsspi.trace.TrRecordReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SIP trace of odr1 - debug lines of com.ibm.ws.odr.sip.Trace (the whole message with TraceVerbose) and the
 * sip.message.* records of the trace framework, written to a temporary log directory when their levels are on.
 * One ODR, whose superseded view expires at once: UDP calls take the single-view path.
 */
public class SipTraceTest {
    /**
     * Created in the static block before the trace properties point at it, and emptied and removed
     * after the class.
     */
    private static File logDir;
    private static TrManager mgr;
    /**
     * calls numbers the Call-IDs so that no two messages share a call. seen is how many records of
     * any path the file held at the last read.
     */
    private static int calls = 0, seen = 0;

    static {
        try {
            logDir = Files.createTempDirectory("siptrace").toFile();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // These three properties turn trace output on, put it in logDir, and name the process
        // odr1, which gives the file odr1.trace.trc that records() opens.
        System.setProperty("com.ibm.ws.trace.output", "true");
        System.setProperty("com.ibm.ws.trace.dir", logDir.getPath());
        System.setProperty("com.ibm.ws.trace.process", "odr1");
        // The slow value is a threshold: at 60000 no routine message is slow enough, while the
        // slow test lowers it to 50.
        System.setProperty("com.ibm.ws.trace.spec", "sip.message.*=1:sip.message.slow=60000");
        System.setProperty("SIP.MaxUdpRetransmissionSpanInMs", "1000");
        // A 50 ms lifetime lets the superseded cluster view expire soon after boot, so the wait
        // below ends quickly.
        System.setProperty("SIP.MaxOldOdrClusterViewLifetimeInMs", "50");
    }

    @BeforeClass
    public static void boot() throws Exception {
        OdrTestHost.boot();
        mgr = TrManagerFactory.getTrManager();
        // Polls every 50 ms until at most one cluster view remains, failing if that takes longer
        // than 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; OdrClusterViewMgr.getInstance().getOdrClusterViews().length > 1; Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end);
    }

    @AfterClass
    public static void removeLogs() {
        for (File f : logDir.listFiles()) f.delete();
        logDir.delete();
    }

    private static String callId() {
        return "trace-" + (++calls) + "@client.example.com";
    }

    /** The sip.message records written since the last call (the message's when it has left): "path [fields]" each. */
    private static List<String> records() throws Exception {
        ((TrManagerImpl) mgr).getLogger().flush();
        List<String> records = new ArrayList<String>();
        int count = 0;
        File file = new File(logDir, "odr1.trace.trc");
        // Before any record is written the file does not exist, and an empty list is returned.
        if (!file.exists()) return records;
        try (TrRecordReader r = mgr.getRecordReader(file.getPath())) {
            while (r.next())
                if (++count > seen && r.getPath().startsWith("sip.message.")) records.add(r.getPath() + " " + Arrays.toString(r.getFields()));
        }
        seen = count;
        return records;
    }

    private static String paths(List<String> records) {
        StringBuilder sb = new StringBuilder();
        // Strips the sip.message. prefix and everything from the first space. For example, records
        // "sip.message.arrival [..]" and "sip.message.departure [..]" become "arrival departure".
        for (String r : records) sb.append(sb.length() == 0 ? "" : " ").append(r.substring("sip.message.".length(), r.indexOf(' ')));
        return sb.toString();
    }

    @Test
    public void traceLinesOfAReceivedSentAndDroppedMessage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        String routed = callId(), dropped = callId();
        try {
            // Only the third INVITE is delivered with TraceVerbose on as well, so only its line is
            // followed by the whole message.
            System.setProperty("com.ibm.ejs.ras.trace", "com.ibm.ws.odr.sip.Trace=debug");
            OdrTestHost.deliver(Sip.invite(TCP, routed));
            OdrTestHost.deliver(Sip.request(UDP, "INVITE", "sip:bob@sip.odrcell.example.com;ibmsid=nosuch_1", dropped));
            System.setProperty("com.ibm.ejs.ras.trace", "com.ibm.ws.odr.sip.Trace=debug:com.ibm.ws.odr.sip.TraceVerbose=debug");
            OdrTestHost.deliver(Sip.invite(TCP, "verbose@client.example.com"));
        } finally {
            // Clearing the property and restoring System.out keep debug tracing and the capture
            // from leaking into the other tests.
            System.clearProperty("com.ibm.ejs.ras.trace");
            System.setOut(out);
        }
        String text = log.toString();
        // (?s) lets .* span newlines, and each expected line must end in \n.
        assertTrue(text, text.matches("(?s).* Trace D receive INVITE from client at [^ ]+:5070 callid=" + routed + "\n.*"));
        assertTrue(text, text.matches("(?s).* Trace D send INVITE to server at server[12]/[^ ]+:506[12] callid=" + routed + " affinity=false odrinfo=null\n.*"));
        // The Request-URI's ibmsid=nosuch_1 names a logical server the cell lacks. The drop line
        // is followed by the message even without TraceVerbose.
        assertTrue(text, text.contains("Trace D dropping INVITE callid=" + dropped + " because unknown logical server name: 'nosuch'\nINVITE sip:"));
        // with TraceVerbose the whole message follows the line
        assertTrue(text, text.contains("callid=verbose@client.example.com\nINVITE sip:bob@sip.odrcell.example.com SIP/2.0\r\n"));
    }

    @Test
    public void recordsOfArrivalDepartureDropAndRejectByTheirLevels() throws Exception {
        mgr.setTrace("sip", "sip.message.*=1:sip.message.slow=60000", null);
        // Reading once discards the records of earlier tests, so the next read holds only this
        // message's records.
        records();
        SipProxyServiceContext routed = Sip.invite(TCP, callId());
        OdrTestHost.deliver(routed);
        List<String> records = records();
        assertEquals("arrival departure", paths(records));
        assertTrue(records.get(0), records.get(0).matches("sip.message.arrival \\[INVITE from client at [^ ]+:5070 callid=" + routed.getMessage().getHeaderAsString("Call-ID") + "\\]"));

        SipProxyServiceContext dropped = Sip.request(UDP, "INVITE", "sip:bob@sip.odrcell.example.com;ibmsid=nosuch_1", callId());
        OdrTestHost.deliver(dropped);
        records = records();
        assertEquals("arrival drop", paths(records));
        // Index 1 is the drop, because index 0 is the arrival of the same message.
        assertTrue(records.get(1).startsWith("sip.message.drop [unknown logical server name: 'nosuch', INVITE from"));

        // a normal drop (an ACK without affinity) is recorded from level 2
        SipProxyServiceContext ack = Sip.request(TCP, "ACK", "sip:bob@sip.odrcell.example.com", callId());
        OdrTestHost.deliver(ack);
        // At level 1 the ACK leaves only its arrival; raising the level to 2 adds its drop.
        assertEquals("arrival", paths(records()));
        mgr.setTrace("sip", "sip.message.*=2:sip.message.slow=60000", null);
        ack = Sip.request(TCP, "ACK", "sip:bob@sip.odrcell.example.com", callId());
        OdrTestHost.deliver(ack);
        assertEquals("arrival drop", paths(records()));

        // a rejected request: recorded when the proxy has sent its answer; the message from level 2
        SipProxyServiceContext blocked = Sip.request(TCP, "INVITE", "sip:blocked@sip.odrcell.example.com", callId());
        // The blocked URI meets a reject rule and is answered with 403. RESPONSE_SENT is run by
        // hand so that the reject and departure records are written.
        assertEquals(403, OdrTestHost.deliver(blocked).getOrdinal());
        OdrTestHost.boot().doFilters(FilterPointName.RESPONSE_SENT, blocked);
        records = records();
        assertEquals("arrival reject departure", paths(records));
        assertTrue(records.get(1).startsWith("sip.message.reject [matched a rule with a reject action, INVITE from"));
        mgr.setTrace("sip", "sip.message.*=1", null);
        blocked = Sip.request(TCP, "INVITE", "sip:blocked@sip.odrcell.example.com", callId());
        OdrTestHost.deliver(blocked);
        OdrTestHost.boot().doFilters(FilterPointName.RESPONSE_SENT, blocked);
        // At level 1 the message field is null, so the whole record can be compared exactly.
        assertEquals("sip.message.reject [matched a rule with a reject action, null]", records().get(1));

        // only the records whose levels are on
        mgr.setTrace("sip", "sip.message.departure=1", null);
        routed = Sip.invite(TCP, callId());
        OdrTestHost.deliver(routed);
        // With only departure named in the spec, the arrival of the same INVITE leaves no record.
        assertEquals("departure", paths(records()));
    }

    @Test
    public void recordsOfASlowRequestAndOfARetransmission() throws Exception {
        mgr.setTrace("sip", "sip.message.*=1:sip.message.slow=50", null);
        records();
        // held 100 ms between the proxy's filter points
        SipProxyServiceContext slow = Sip.invite(TCP, callId());
        // Running the two filter points separately, instead of calling deliver, puts the 100 ms
        // sleep between them. The slow record is at index 1 and names the held time first.
        OdrTestHost.boot().doFilters(FilterPointName.REQUEST_RECEIVED, slow);
        Thread.sleep(100);
        OdrTestHost.boot().doFilters(FilterPointName.PROXY_REQUEST, slow);
        List<String> records = records();
        assertEquals("arrival slow departure", paths(records));
        // Arrays.toString joins fields with ", ", so splitting on it recovers them. The first
        // field must be at least the 100 ms slept.
        String[] fields = records.get(1).substring("sip.message.slow [".length()).split(", ");
        assertTrue(Long.parseLong(fields[0]) >= 100);
        assertTrue(records.get(1), records.get(1).contains("OdrLBReqFilter"));

        // an INVITE of a call again: within 200 ms dropped, later passed on as a retransmission
        mgr.setTrace("sip", "sip.message.*=1:sip.message.slow=60000", null);
        String call = callId();
        SipProxyServiceContext first = Sip.invite(UDP, call);
        long start = System.currentTimeMillis();
        OdrTestHost.deliver(first);
        assertEquals("arrival departure", paths(records()));
        SipProxyServiceContext again = Sip.invite(UDP, call);
        OdrTestHost.deliver(again);
        records = records();
        // The drop is asserted only when the second INVITE really arrived within 200 ms, so a slow
        // machine does not fail the test.
        if (System.currentTimeMillis() - start < 200) assertEquals("arrival retransmission drop", paths(records));
        // The third INVITE then comes more than 250 ms after start, which was taken before the
        // first delivery, so it is past the window.
        Thread.sleep(250);
        SipProxyServiceContext later = Sip.invite(UDP, call);
        OdrTestHost.deliver(later);
        records = records();
        assertEquals("arrival retransmission departure", paths(records));
        assertTrue(records.get(1).startsWith("sip.message.retransmission [1, INVITE from"));
    }
}
