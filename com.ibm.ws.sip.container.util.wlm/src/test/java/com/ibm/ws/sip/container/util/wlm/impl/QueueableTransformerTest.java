/*
 * Drives the SIP container's WLM hooks through one shared SipContainer. Class setup registers
 * identity, ODC server and cell config for c1/n1/s1, then starts the SCP component. Each test
 * delivers requests carrying a header built by Wlm.header, with a Task as the servlet's work. It
 * then reads the results in one of two ways: a gateway trigger that returns the ServerStats sent
 * to that gateway, or the transformer's showCounts text. The container and the counts persist
 * across tests, so each test uses its own gateway names and call IDs.
 */
package com.ibm.ws.sip.container.util.wlm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.sip.container.SipContainer;
import com.ibm.ws.sip.container.servlets.SipMessage;
import com.ibm.ws.sip.container.util.Queueable;
import com.ibm.ws.sip.container.util.wlm.SipContainerWLMHooksFactory;
import com.ibm.ws.sip.container.util.wlm.SipDialogContext;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC5;
import com.ibm.wsmm.comm.CommFactory;
import com.ibm.wsmm.proxy.ProxyAdapter;
import com.ibm.wsmm.rqm.FinalResponseStats;
import com.ibm.wsmm.rqm.QStats;
import com.ibm.wsmm.rqm.ServerGradeStats;
import com.ibm.wsmm.rqm.ServerServantStats;
import com.ibm.wsmm.rqm.ServerStats;
import com.ibm.wsmm.rqm.ServerStatsTrigger;
import com.ibm.wsspi.trace.TrRecordReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SIP messages carrying the WLM private header are wrapped and counted - dialog-initial,
 * in-dialog and orphan messages, ended dialogs - the stats go to the gateway on its trigger and a
 * slow message gives a sip.message.slow record.
 */
public class QueueableTransformerTest {

    /**
     * Shared by every test, so work delivered by one test stays in the counts seen by later ones.
     */
    private static final SipContainer container = new SipContainer();

    /** A servlet's work on a message: counts its runs, takes the given time. */
    static class Task implements Queueable {
        /**
         * Sleep time of run; it sets the service time the stats see, such as 5 ms for the INVITE
         * and 60 ms for the slow message.
         */
        final long millis;
        /**
         * Lets a test check that the wrapped task ran, and ran only once.
         */
        int runs = 0;

        Task(long millis) {
            this.millis = millis;
        }

        public void run() {
            runs++;
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so callers up the stack can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }

        public int getQueueIndex() {
            return 0;
        }

        public int priority() {
            return 0;
        }
    }

    @BeforeClass
    public static void startComponent() throws Exception {
        // The Wlm registrations come before start, so the component finds this server and its
        // config when it starts.
        Wlm.identity("c1", "n1", "s1", "APPLICATION_SERVER");
        Wlm.odcServer("c1", "n1", "s1");
        Wlm.cellConfig("c1", "memoryOverloadController", "4.4");
        SCPComponent scp = new SCPComponent();
        scp.initialize(null);
        scp.start();
    }

    /** The gateway asks for its stats; returns what this server sent it. */
    private static List<ServerStats> trigger(String gw, String protocolFamily) {
        // Filled by the receiver as stats arrive; the caller reads it right after
        // sendServerStatsTrigger, so delivery must finish before that call returns.
        List<ServerStats> got = new ArrayList<ServerStats>();
        CommFactory.addStatsReceiver(gw, got::add);
        QStats q = new QStats();
        q.gwId = gw;
        q.protocolFamily = protocolFamily;
        // The trigger covers the last five seconds. The liveCounter of 7 comes back in ss.slow,
        // where the first test checks it.
        q.beginTime = System.currentTimeMillis() - 5000;
        q.endTime = System.currentTimeMillis();
        q.liveCounter = 7;
        // One server must take the trigger, even when it then sends no stats, as in the HTTP and
        // unknown-gateway cases.
        assertEquals(1, CommFactory.sendServerStatsTrigger(new ServerStatsTrigger(q, "c1", "n1", "s1", 10, 8)));
        return got;
    }

    private static ServerGradeStats grade(ServerStats ss, String subClass) {
        ServerServantStats sss = (ServerServantStats) ss.servantStats.get(0);
        // The subclass names in slow.subclasses index subStats in parallel. An unknown name gives
        // index -1, so get throws.
        return (ServerGradeStats) sss.subStats.get(ss.slow.subclasses.indexOf(subClass));
    }

    private static FinalResponseStats dialogMessages(ServerStats ss, String cls) {
        ServerServantStats sss = (ServerServantStats) ss.servantStats.get(0);
        // Per-class dialog-message lists are indexed by the class's position in slow.classes; each
        // list must hold exactly one entry.
        ArrayList perClass = (ArrayList) sss.dlgMsgStats.get(ss.slow.classes.indexOf(cls));
        assertEquals(1, perClass.size());
        return (FinalResponseStats) perClass.get(0);
    }

    @Test
    public void dialogCountedAndStatsSentOnTrigger() throws Exception {
        Task invite = new Task(5), ack = new Task(0), bye = new Task(0);
        // INVITE, ACK and BYE share call-a, so all three fall in one dialog, which the BYE ends.
        SipMessage msg = Wlm.request("INVITE", "call-a", Wlm.header("gwA", "gold.t1", 5, 2, "gold", 1000, false));
        container.deliver(msg, invite);
        assertNull("the private header is removed", msg.getHeader(SipMessageConstants.PRIVATE_HEADER_NAME));
        container.deliver(Wlm.request("ACK", "call-a", Wlm.header("gwA", "gold.t1", 5, 2, "gold", 1000, false)), ack);
        container.deliver(Wlm.request("BYE", "call-a", Wlm.header("gwA", "gold.t1", 2000, 2, "gold", 1000, false)), bye);
        assertEquals(1, invite.runs);
        assertEquals(1, ack.runs);
        assertEquals(1, bye.runs);

        List<ServerStats> sent = trigger("gwA", "SIP");
        assertEquals(1, sent.size());
        ServerStats ss = sent.get(0);
        assertEquals("gwA", ss.slow.gwId);
        assertEquals(7, ss.slow.liveCounter);
        assertEquals("s1", ss.slow.serverName);

        ServerGradeStats gold = grade(ss, "gold.t1");
        assertEquals(3, gold.msgStats.serviced);
        assertEquals(0, gold.msgStats.currentExecuting);
        // Sums the third header value of the three messages (5, 5, 2000). Only the BYE's 2000
        // exceeds the 1000 goal, hence abvgoal 1.
        assertEquals(5 + 5 + 2000, gold.msgStats.waittm);
        assertEquals("only the BYE missed its goal", 1, gold.msgStats.abvgoal);
        // At least the INVITE task's 5 ms sleep.
        assertTrue(gold.msgStats.servicetm >= 5);
        assertEquals("one dialog began and ended", 1, gold.wholeDlgStats.serviced);
        assertEquals(0, gold.wholeDlgStats.currentExecuting);

        FinalResponseStats frs = dialogMessages(ss, "gold");
        assertEquals(3, frs.serviced);
        assertEquals(1, frs.abvgoal);
        // The fourth header value, 2, for each of the three messages gives 6.
        assertEquals(3 * 2, frs.proc1tm);

        // the stats sent are a snapshot
        container.deliver(Wlm.request("OPTIONS", "call-a2", Wlm.header("gwA", "gold.t1", 0, 0, "gold", 1000, false)), new Task(0));
        // Checks the ServerStats object already received after one more message, so it must not
        // change under later deliveries.
        assertEquals(3, grade(ss, "gold.t1").msgStats.serviced);
    }

    @Test
    public void messagesWithoutADialogOrHeader() throws Exception {
        // a request that cannot have a dialog is counted as a one-message dialog
        container.deliver(Wlm.request("MESSAGE", "call-b", Wlm.header("gwB", "silver.t1", 1, 0, "silver", 1000, false)), new Task(0));
        ServerStats ss = trigger("gwB", "SIP").get(0);
        assertEquals(1, grade(ss, "silver.t1").msgStats.serviced);
        assertEquals(1, grade(ss, "silver.t1").wholeDlgStats.serviced);
        assertEquals(1, dialogMessages(ss, "silver").serviced);

        // without the header, or with no gateway in it, the container's task runs as it is
        QueueableTransformerImpl qti = (QueueableTransformerImpl) SipContainerWLMHooksFactory.getSipContainerHooks().getQueueableTransformer();
        Task task = new Task(0);
        // A null header, or a header whose gateway is empty, leaves the task unwrapped: wrap
        // returns the very same object.
        assertSame(task, qti.wrap(new SipDialogContext("call-c", true), task, Wlm.request("INVITE", "call-c", null)));
        assertSame(task, qti.wrap(new SipDialogContext("call-c", true), task,
                Wlm.request("INVITE", "call-c", Wlm.header("", "gold.t1", 1, 0, "gold", 1000, false))));

        // a trigger for another protocol family, or a gateway this server has no stats for, gets nothing
        assertEquals(0, trigger("gwB", "HTTP").size());
        assertEquals(0, trigger("gwNone", "SIP").size());
    }

    @Test
    public void loadBalancedWorkReachesTheController() throws Exception {
        // MOC5.make returns null unless the heap is limited, and it sets the instance that
        // load-balanced counting reaches.
        MOC5 moc5 = MOC5.make("c1", "n1", "s1", new ProxyAdapter("c1"));
        assertNotNull(moc5);
        container.deliver(Wlm.request("INVITE", "call-d", Wlm.header("gwD", "gold.t1", 1, 0, "gold", 1000, true)), new Task(0));
        container.deliver(Wlm.request("BYE", "call-d", Wlm.header("gwD", "gold.t1", 1, 0, "gold", 1000, false)), new Task(0));
        // Only the INVITE, whose last header value is true, is expected to count; the BYE with
        // false does not.
        assertTrue(moc5.showCounts(), moc5.showCounts().contains("Load-balanced work: {SIP=1}"));
    }

    @Test
    public void failedOverDialogIsOrphan() throws Exception {
        SipDialogContext dialog = container.failover("call-o");
        // A dialog that arrives by failover is marked orphan before any message is delivered on
        // it.
        assertTrue(((DialogAuxImpl) dialog.getDialogAux()).isOrphanDialog());
        container.deliver(Wlm.request("INFO", "call-o", Wlm.header("gwO", "gold.t1", 1, 3, "gold", 1000, false)), new Task(0));
        String counts = QueueableTransformerImpl.getInstance(null).showCounts();
        assertTrue(counts, counts.contains("gateways=[gwO] classes=[gold]"));
        assertTrue(counts, counts.contains("dialogs: executing=1 "));

        container.deliver(Wlm.request("BYE", "call-o", Wlm.header("gwO", "gold.t1", 1, 3, "gold", 1000, false)), new Task(0));
        counts = QueueableTransformerImpl.getInstance(null).showCounts();
        // After the BYE, the orphan dialog counts as one departure and one serviced dialog, with
        // its INFO and BYE as two messages.
        assertTrue(counts, counts.contains("dialogs: executing=0 departs=1 serviced=1 "));
        assertTrue(counts, counts.contains("messages: [serviced=2 "));
        assertTrue(counts, counts.contains(" proc1tm=18 "));

        // an orphan message that cannot have a dialog is a one-message orphan dialog
        SipDialogContext noDialog = new SipDialogContext("call-p", false);
        // A failover context that cannot have a dialog; wrapping a MESSAGE on it and running the
        // wrapper adds a second whole dialog and a third message.
        WLMDialogFailoverListenerImpl.getInstance(null).doFailover(noDialog);
        Task task = new Task(0);
        QueueableTransformerImpl.getInstance(null).wrap(noDialog, task,
                Wlm.request("MESSAGE", "call-p", Wlm.header("gwO", "gold.t1", 1, 0, "gold", 1000, false))).run();
        assertEquals(1, task.runs);
        counts = QueueableTransformerImpl.getInstance(null).showCounts();
        assertTrue(counts, counts.contains("dialogs: executing=0 departs=2 serviced=2 "));
        assertTrue(counts, counts.contains("messages: [serviced=3 "));
    }

    @Test
    public void countsShownWhileNewGatewaysArrive() throws Exception {
        Thread gateways = new Thread(() -> {
            // Each of 300 messages comes from a new gateway, so the gateway set grows while the
            // main thread keeps calling showCounts.
            for (int i = 0; i < 300; i++)
                container.deliver(Wlm.request("MESSAGE", "call-g" + i, Wlm.header("gwG" + i, "gold.t1", 0, 0, "gold", 1000, false)), new Task(0));
        });
        gateways.start();
        try {
            while (gateways.isAlive())
                QueueableTransformerImpl.getInstance(null).showCounts();
        } finally {
            // Joins even if showCounts throws, so the delivering thread has finished before the
            // test ends.
            gateways.join();
        }
        // gwG299 is the last gateway added, so its presence shows the counts took in every
        // gateway.
        assertTrue(QueueableTransformerImpl.getInstance(null).showCounts().contains("For gateway=gwG299,"));
    }

    @Test
    public void slowMessageIsTraced() throws Exception {
        // Sets the slow-message threshold to 20. The 60 ms task passes it and the 0 ms task does
        // not, so exactly one record is expected.
        TR.mgr.setTrace("sip", "sip.message.slow=20", null);
        try {
            container.deliver(Wlm.request("MESSAGE", "call-slow", Wlm.header("gwS", "gold.t1", 0, 0, "gold", 1000, false)), new Task(60));
            container.deliver(Wlm.request("MESSAGE", "call-fast", Wlm.header("gwS", "gold.t1", 0, 0, "gold", 1000, false)), new Task(0));
        } finally {
            // Turned off in finally, so later tests write no slow records.
            TR.mgr.setTrace("sip", "sip.message.slow=off", null);
        }
        final File file = new File(Wlm.TRACE_DIR, "wlm.trace.trc");
        final List<Object[]> slow = new ArrayList<Object[]>();
        // Polls for up to 5000 ms, because the record may not be in the file yet. A read error
        // counts as not ready.
        Wlm.waitFor(() -> {
            slow.clear();
            if (!file.isFile())
                return false;
            try (TrRecordReader r = TR.mgr.getRecordReader(file.getPath())) {
                while (r.next()) {
                    if (r.getPath().equals("sip.message.slow"))
                        slow.add(r.getFields());
                }
            } catch (Exception e) {
                return false;
            }
            return !slow.isEmpty();
        }, 5000);
        assertEquals(1, slow.size());
        Object[] fields = slow.get(0);
        // The first field is at least the task's 60 ms sleep.
        assertTrue(((Long) fields[0]).longValue() >= 60);
        assertTrue(java.util.Arrays.toString(fields), java.util.Arrays.toString(fields).contains("MESSAGE from <sip:alice@example.com>;tag=1, callid=call-slow"));
    }
}
