package example;

import com.ibm.ws.runtime.ServerRuntime;
import com.ibm.ws.sip.container.SipContainer;
import com.ibm.ws.sip.container.servlets.SipMessage;
import com.ibm.ws.sip.container.util.Queueable;
import com.ibm.ws.sip.container.util.wlm.impl.SCPComponent;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsmm.comm.CommFactory;
import com.ibm.wsmm.grm.comm.StatsReceiver;
import com.ibm.wsmm.rqm.QStats;
import com.ibm.wsmm.rqm.ServerStats;
import com.ibm.wsmm.rqm.ServerStatsTrigger;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.webcontainer.WebContainerService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The host's part of an application server with a SIP container: boots server1 of the sample cell (settings
 * was.repository.root, was.cell.name, was.node.name, was.server.name), starts SCPComponent as WebSphere does, delivers
 * the messages of the files named as arguments (separated by a line "---"): SIP messages through the container's WLM
 * hooks (the ODR's X-WSMM-Info header names the gateway), HTTP requests through the web container; fires the
 * gateways' stats triggers and prints the counts and what memory overload protection published in the ODC.
 */
public class SipContainerHost {
    private static final SipContainer container = new SipContainer();

    public static void main(String[] args) throws Exception {
        String cell = boot();
        sendStats(cell, deliverAll(args));
        Thread.sleep(1500);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName name : mbs.queryNames(new ObjectName("WebSphere:type=SCPMBean,*"), null))
            System.out.println("counts: " + mbs.invoke(name, "showCounts", new Object[0], new String[0]));
        XDODCHelper odc = XDODCHelper.getXDInstance();
        ODCNode server = TargetTree.getMyServer();
        System.out.println("ODC " + server.getPath() + ": serverMaxImportanceLevel=" + server.getProperty(odc.serverMaxImportanceLevel)
            + " serverPercentageMemUsed=" + server.getProperty(odc.serverPercentageMemUsed)
            + " serverHeapCur=" + server.getProperty(odc.serverHeapCur) + " serverHeapMax=" + server.getProperty(odc.serverHeapMax)
            + " serverHeapHigh=" + server.getProperty(odc.serverHeapHigh) + " serverHeapBase=" + server.getProperty(odc.serverHeapBase)
            + " serverMaxRate=" + server.getProperty(odc.serverMaxRate));
        System.exit(0);
    }

    /** Delivers the messages of the files; returns the gateways they name, in order. */
    public static List<String> deliverAll(String... files) throws Exception {
        List<String> gateways = new ArrayList<String>();
        for (String file : files) {
            for (String text : new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8).split("(?m)^---$\n?")) {
                if (text.trim().isEmpty()) continue;
                String gw = deliver(text.trim());
                if (gw != null && !gateways.contains(gw)) gateways.add(gw);
            }
        }
        return gateways;
    }

    /** Fires each gateway's stats trigger at this server and prints the stats sent to it. */
    public static void sendStats(String cell, List<String> gateways) {
        for (String gw : gateways) {
            CommFactory.addStatsReceiver(gw, new StatsReceiver() {
                public void receiveStats(ServerStats stats) {
                    System.out.println("stats sent: " + stats);
                }
            });
            QStats q = new QStats();
            q.gwId = gw;
            q.protocolFamily = "SIP";
            q.endTime = System.currentTimeMillis();
            q.beginTime = q.endTime - 5000;
            CommFactory.sendServerStatsTrigger(new ServerStatsTrigger(q, cell, System.getProperty("was.node.name"),
                System.getProperty("was.server.name"), 0, 0));
        }
    }

    /** Boots the application server and starts SCPComponent as WebSphere does; returns the cell's name. */
    public static String boot() throws Exception {
        String cell = System.getProperty("was.cell.name", "odrCell");
        ServerRuntime.boot(new File(System.getProperty("was.repository.root", "example/config")), cell,
            System.getProperty("was.node.name", "node1"), System.getProperty("was.server.name", "server1"));
        SCPComponent scp = new SCPComponent();
        scp.initialize(null);
        scp.start();
        return cell;
    }

    /**
     * Delivers one message: an HTTP request (its first line a request line) through the web container, a SIP message
     * through the SIP container's WLM hooks; returns the gateway its X-WSMM-Info header names, or null.
     */
    public static String deliver(String text) throws Exception {
        final String firstLine = text.split("\r?\n")[0];
        if (firstLine.matches("[A-Z]+ \\S+ HTTP/\\d\\.\\d")) {
            WebContainerService web = (WebContainerService) WsServiceRegistry.getService(SipContainerHost.class, WebContainerService.class);
            web.invoke(text, () -> System.out.println("served HTTP " + firstLine));
            return null;
        }
        final SipMessage msg = new SipMessage(text + "\n\n");
        String wsmm = msg.getHeader("X-WSMM-Info");
        container.deliver(msg, new Queueable() {
            public void run() {
                System.out.println("served " + msg.getMethod() + " " + msg.getCallId());
            }

            public int getQueueIndex() {
                return 0;
            }

            public int priority() {
                return 0;
            }
        });
        return wsmm != null && wsmm.startsWith("r=") ? wsmm.split(",")[0].substring(2) : null;
    }
}
