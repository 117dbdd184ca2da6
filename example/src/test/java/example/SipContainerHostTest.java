package example;

import static org.junit.Assert.assertTrue;

import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC5;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * J19/J21 as the start joins them: server1 of the sample cell (memory overload controller 5) gets the sample's SIP
 * messages and two HTTP requests through the web container; only the one without a requested session is
 * load-balanced work for MOC5.
 */
public class SipContainerHostTest {
    @Test
    public void httpRequestsWithoutASessionReachMoc5ThroughTheWebContainer() throws Exception {
        System.setProperty("was.repository.root", "config");
        SipContainerHost.boot();
        String messages = new String(Files.readAllBytes(Paths.get("messages", "container.sip")), StandardCharsets.UTF_8);
        for (String text : messages.split("(?m)^---$\n?")) SipContainerHost.deliver(text.trim());
        String counts = MOC5.getInstance().showCounts();
        assertTrue(counts, counts.contains("Load-balanced work: {SIP=1, HTTP=1}") || counts.contains("Load-balanced work: {HTTP=1, SIP=1}"));
    }
}
