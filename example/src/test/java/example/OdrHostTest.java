package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.ProtocolName;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.management.ObjectName;

import org.junit.Test;

/** J1 and the start: the driver boots the ODR of the sample cell and routes one message of each protocol, and a response. */
public class OdrHostTest {
    @Test
    public void bootsTheOdrAndRoutesASipAndAnHttpRequest() throws Exception {
        // The path is relative to the working directory, unlike main's default "example/config".
        System.setProperty("was.repository.root", "config");
        FilterManagerService fms = OdrHost.boot();
        // These three SIP filters come from OdrService; only the two HTTP filters are registered
        // by boot.
        assertEquals(3, fms.getFilters(ProtocolName.SIP, FilterPointName.PROXY_REQUEST).length);
        assertEquals(2, fms.getFilters(ProtocolName.HTTP, FilterPointName.REQUEST_RECEIVED).length);
        assertEquals(2, ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("WebSphere:type=ODR*,*"), null).size());

        String sip = OdrHost.deliver(fms, message("invite-udp.sip"));
        // Either port is accepted, since either server may be selected.
        assertTrue(sip, sip.matches("(?s)SIP INVITE sip:bob@sip.odrcell.example.com over UDP -> localhost:506[12] .*"));
        // Set before delivering the HTTP request so that its debug trace, matched as $WsDebug0
        // below, is written.
        System.setProperty("com.ibm.ejs.ras.trace", "com.ibm.ws.odr.http.filter.HttpFirstRequestFilter=debug"); // for $WsDebug
        String http = OdrHost.deliver(fms, message("get.http"));
        assertTrue(http, http.matches("(?s)HTTP GET /shop/cart -> odrCell/node[12]/server[12] at .*HTTP/1.1 200 OK.*\\$WsDebug0: .*"));
        // the answer of a client to a request that server2 sent through the ODR: server2's affinity and classification
        String response = OdrHost.deliver(fms, message("response-client.sip"));
        assertTrue(response, response.matches("(?s)SIP 200 response over UDP -> localhost:5062 .*tx=/cell:odrCell/txcls:TC_Gold.*"));
    }

    private static String message(String name) throws Exception {
        // Message files are stored with LF endings; the protocols need CRLF.
        return new String(Files.readAllBytes(Paths.get("messages", name)), StandardCharsets.UTF_8).replace("\n", "\r\n");
    }
}
