package example;

import static org.junit.Assert.assertTrue;

import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC5;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

/**
 * J19/J21 as the start joins them: server1 of the sample cell (memory overload controller 5) gets the sample's SIP
 * messages and two HTTP requests through the web container; only the one without a requested session is
 * load-balanced work for MOC5. J20: the gateway the SIP messages name (odr1) gets its gold.t1 counts.
 */
public class SipContainerHostTest {
    @Test
    public void httpRequestsWithoutASessionReachMoc5ThroughTheWebContainer() throws Exception {
        System.setProperty("was.repository.root", "config");
        String cell = SipContainerHost.boot();
        List<String> gateways = SipContainerHost.deliverAll("messages/container.sip");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes the text available to read once sendStats returns.
        System.setOut(new PrintStream(printed, true));
        try {
            SipContainerHost.sendStats(cell, gateways);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().matches("(?s)stats sent: [^\n]*gw=odr1 [^\n]*subclasses=\\[gold\\.t1\\].*"
            + "sub class 0: messages: executing=0 departs=2 serviced=2 .*"));
        String counts = MOC5.getInstance().showCounts();
        // Either order is accepted, since the map's iteration order is not fixed.
        assertTrue(counts, counts.contains("Load-balanced work: {SIP=1, HTTP=1}") || counts.contains("Load-balanced work: {HTTP=1, SIP=1}"));
    }
}
