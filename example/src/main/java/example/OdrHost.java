/*
 * The host boots the ODR through boot, prints the filters registered at four filter points for SIP
 * and HTTP along with the WebSphere MBeans, and then reads the messages. deliver routes each
 * message by its first line to deliverSip or deliverHttp. Both build a new proxy service context
 * for the message, drive it through the filter manager's doFilters at successive points, and turn
 * the outcome into one printed line. The FilterManagerService that boot returns is the only state
 * carried from one message to the next.
 */
package example;

import com.ibm.ws.exception.ComponentDisabledException;
import com.ibm.ws.odr.OdrService;
import com.ibm.ws.odr.ServerQuiesceService;
import com.ibm.ws.runtime.ServerRuntime;
import com.ibm.ws.xd.dwlm.client.XDDWLMClientServiceContextImpl;
import com.ibm.ws.xd.dwlm.client.XDTargetSelectorImpl;
import com.ibm.wsspi.dwlm.client.DWLMClientFactory;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odr.OdrManager;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.odr.rule.RouteAction;
import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.ProtocolName;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;
import com.ibm.wsspi.sip.channel.SIPMessage;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.management.ObjectName;

/**
 * The host's part of an On Demand Router process: boots the runtime stand-ins with the sample cell, starts the ODR as
 * WebSphere does (ServerQuiesceService, OdrService), registers the ODR's HTTP filters as the host's HTTP workload
 * management does, then passes each message given (files named as arguments, else standard input; messages separated
 * by a line "---") through the proxy's filter points and prints what the ODR decided.
 */
public class OdrHost {
    public static void main(String[] args) throws Exception {
        FilterManagerService fms;
        try {
            // If the ODR component reports itself disabled, the host prints the exception and
            // stops before reading any message.
            fms = boot();
        } catch (ComponentDisabledException e) {
            System.out.println("ODR not started: " + e);
            return;
        }
        // Each point is listed for both protocols, so the printout shows where boot's HTTP filters
        // landed beside the SIP filters.
        for (FilterPointName point : new FilterPointName[] { FilterPointName.REQUEST_RECEIVED, FilterPointName.PROXY_REQUEST,
                FilterPointName.PROXY_RESPONSE_RECEIVED, FilterPointName.RESPONSE_SENT })
            System.out.println("filters at " + point + ": SIP " + Arrays.toString(fms.getFilters(ProtocolName.SIP, point))
                + ", HTTP " + Arrays.toString(fms.getFilters(ProtocolName.HTTP, point)));
        System.out.println("MBeans: " + ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("WebSphere:*"), null));
        List<String> messages = new ArrayList<String>();
        // Standard input is read only when no file is named. Named files are read in argument
        // order, and their messages keep their file order.
        if (args.length == 0) messages.addAll(split(read(new InputStreamReader(System.in, StandardCharsets.UTF_8))));
        for (String file : args) messages.addAll(split(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8)));
        for (String message : messages) System.out.println(deliver(fms, message));
        // System.exit ends the JVM even if the runtime left threads running.
        System.exit(0);
    }

    /** Boots the ODR of the sample cell (settings was.repository.root, was.cell.name, was.node.name, was.server.name). */
    public static FilterManagerService boot() throws Exception {
        ServerRuntime.boot(new File(System.getProperty("was.repository.root", "example/config")),
            System.getProperty("was.cell.name", "odrCell"), System.getProperty("was.node.name", "odrNode"),
            System.getProperty("was.server.name", "odr1"));
        // The two services are initialized in this order, with a null argument, before the ODR
        // manager is looked up.
        new ServerQuiesceService().initialize(null);
        new OdrService().initialize(null);
        OdrManager mgr = OdrManagerFactory.getManager();
        // The three HTTP filters are registered with the last arguments Integer.MAX_VALUE, 10000
        // and 0.
        mgr.registerHttpFilter("HttpFirstRequestFilter", "com.ibm.ws.odr.http.filter.HttpFirstRequestFilter",
            "ODR HTTP First Request Filter", FilterPointName.REQUEST_RECEIVED, Integer.MAX_VALUE);
        mgr.registerHttpFilter("HttpThrottleRequestFilter", "com.ibm.ws.odr.http.filter.HttpThrottleRequestFilter",
            "ODR HTTP Throttle Request Filter", FilterPointName.REQUEST_RECEIVED, 10000);
        mgr.registerHttpFilter("HttpLastResponseFilter", "com.ibm.ws.odr.http.filter.HttpLastResponseFilter",
            "ODR HTTP Last Response Filter", FilterPointName.RESPONSE_SENT, 0);
        // The filter manager is looked up only after the filters above have been registered.
        return (FilterManagerService) WsServiceRegistry.getService(OdrHost.class, FilterManagerService.class);
    }

    /** Runs one message through the proxy's filter points; returns what the ODR decided. */
    public static String deliver(FilterManagerService fms, String text) {
        try {
            // a first line "client" or "server" names the connection a SIP message came on
            String connection = text.matches("(?s)(client|server)\r?\n.*") ? text.substring(0, 6) : null;
            if (connection != null) text = text.substring(text.indexOf('\n') + 1);
            // A SIP status line starts with "SIP/", and a SIP request line looks like "INVITE
            // sip:..." or "INVITE sips:...". Anything else, such as "GET /a HTTP/1.1", is treated
            // as HTTP.
            return text.startsWith("SIP/") || text.matches("(?s)^[A-Z]+ sips?:.*") ? deliverSip(fms, text, connection)
                : deliverHttp(fms, text);
        } catch (Exception e) {
            // A failure becomes the printed result, so one bad message does not stop the rest.
            return "cannot deliver: " + e;
        }
    }

    private static String deliverSip(FilterManagerService fms, String text, String connection) throws Exception {
        SIPMessage msg = new SIPMessage(text);
        // Without a connection prefix, a response counts as arriving from the server side and a
        // request as from the client side.
        boolean fromServer = connection == null ? !msg.isRequest() : connection.equals("server");
        String via = msg.getHeaderAsString(SIPMessage.HDR_VIA);
        String[] sentBy = via.split("\\s+")[1].split(";")[0].split(":");
        String transport = via.split("\\s+")[0].substring("SIP/2.0/".length()).toUpperCase();
        // UDP maps to 0, TCP to 1, and any other transport, such as TLS, to 2.
        int type = transport.equals("UDP") ? 0 : transport.equals("TCP") ? 1 : 2;
        SipProxyServiceContext psc = new SipProxyServiceContext(fms.getWsMapFactory(), msg, type,
            new InetSocketAddress(sentBy[0], sentBy.length > 1 ? Integer.parseInt(sentBy[1]) : 5060), fromServer);
        String what = msg.isRequest() ? msg.getMethod() + " " + new String(msg.getSecondToken(), StandardCharsets.UTF_8)
            : msg.getResultCode() + " response";
        // The second point runs only if the first returned success: PROXY_REQUEST for a request,
        // RESPONSE_SENT for a response.
        StatusCodes status = fms.doFilters(msg.isRequest() ? FilterPointName.REQUEST_RECEIVED : FilterPointName.PROXY_RESPONSE_RECEIVED, psc);
        // The reason is taken between the two points, and only the final line for a response uses
        // it.
        String classified = reason(psc);
        if (status == SipFilterStatusCode.STATUS_FILTER_SUCCESS)
            status = fms.doFilters(msg.isRequest() ? FilterPointName.PROXY_REQUEST : FilterPointName.RESPONSE_SENT, psc);
        // the proxy answers a request itself for a status or a redirect, and runs RESPONSE_SENT for its answer
        String answer = status != SipFilterStatusCode.STATUS_FILTER_SUCCESS && status != SipFilterStatusCode.STATUS_FILTER_END
            ? status + reason(psc)
            : psc.getAttribute("redirect.url") != null ? "redirect to " + psc.getAttribute("redirect.url") : null;
        // If the status is neither success nor end, or a redirect URL was set, the proxy answers
        // itself, and the RESPONSE_SENT pass here covers that answer.
        if (answer != null) {
            fms.doFilters(FilterPointName.RESPONSE_SENT, psc);
            return "SIP " + what + " over " + transport + " -> " + answer;
        }
        SipTargetDescriptor target = psc.getSipTargetDescriptor();
        if (target == null && !msg.isRequest()) // on to the Via under the ODR's
            return "SIP " + what + " over " + transport + " -> "
                + msg.retrieveHeaderInUTF8Format(SIPMessage.HDR_VIA, msg.getNumberOfHeaderInstances(SIPMessage.HDR_VIA) > 1 ? 1 : 0);
        if (target == null) return "SIP " + what + " over " + transport + " -> dropped" + reason(psc);
        // A routed message prints as host:port and the descriptor, followed by the message text as
        // the filters left it.
        return "SIP " + what + " over " + transport + " -> " + target.getRemoteHostname() + ":" + target.getRemotePort()
            + " (" + target + ")" + (msg.isRequest() ? "" : classified) + "\n" + msg.getStringRepresentation();
    }

    private static String deliverHttp(FilterManagerService fms, String text) throws Exception {
        HttpProxyServiceContext psc = new HttpProxyServiceContext(fms.getWsMapFactory(), text, "http",
            new InetSocketAddress("127.0.0.1", 50000), new InetSocketAddress("127.0.0.1", 8080), false);
        String what = "HTTP " + psc.getRequest().getMethod() + " " + psc.getRequest().getRequestURI();
        StatusCodes status = fms.doFilters(FilterPointName.REQUEST_RECEIVED, psc);
        // A request stopped at REQUEST_RECEIVED never reaches workload management.
        if (status != SipFilterStatusCode.STATUS_FILTER_SUCCESS) return what + " -> " + status;
        XDDWLMClientServiceContextImpl wlm = new XDDWLMClientServiceContextImpl(psc);
        // selectTarget returns the server. The endpoint, status code and route action are read
        // from wlm afterwards.
        Object server = ((XDTargetSelectorImpl) DWLMClientFactory.getDWLMClient().getTargetSelector()).selectTarget(wlm);
        RouteAction action = (RouteAction) wlm.getRouteAction();
        String decision;
        // The checks go in a fixed order: a selected server, then a WLM status code, then route
        // action type 1 (reject), type 2 (redirect), any other action (local resource), and
        // finally a 404.
        if (server != null) {
            decision = server + " at " + wlm.getTargetEndPoint();
            psc.setResponse("HTTP/1.1 200 OK\r\n\r\nserved by " + server + "\n");
        } else if (wlm.getStatusCode() != null) {
            decision = String.valueOf(wlm.getStatusCode());
            psc.setResponse("HTTP/1.1 " + decision + "\r\n\r\n");
        } else if (action != null && action.getType() == 1) {
            decision = "reject " + action.getStatusCode();
            psc.setResponse("HTTP/1.1 " + action.getStatusCode() + "\r\n\r\n");
        } else if (action != null && action.getType() == 2) {
            decision = "redirect to " + action.getRedirectURL();
            psc.setResponse("HTTP/1.1 302 Found\r\nLocation: " + action.getRedirectURL() + "\r\n\r\n");
        } else if (action != null) {
            decision = "local resource " + action.getLocalResourcePath();
            psc.setResponse("HTTP/1.1 200 OK\r\n\r\nlocal resource " + action.getLocalResourcePath() + "\n");
        } else {
            decision = "no action";
            psc.setResponse("HTTP/1.1 404 Not Found\r\n\r\n");
        }
        // RESPONSE_SENT runs on whatever response was set above, and its status is not checked.
        fms.doFilters(FilterPointName.RESPONSE_SENT, psc);
        StringBuilder body = new StringBuilder();
        // A null buffer array means an empty body.
        for (int i = 0; psc.getResponseBodyBuffers() != null && i < psc.getResponseBodyBuffers().length; i++)
            body.append(psc.getResponseBodyBuffers()[i]);
        return what + " -> " + decision + "\n" + psc.getResponse() + "\n" + body;
    }

    private static String reason(SipProxyServiceContext psc) {
        Object xd = psc.getAttribute("XdServiceContext");
        // An absent XdServiceContext attribute gives an empty string, so callers can append the
        // result unconditionally.
        return xd == null ? "" : " [" + xd + "]";
    }

    private static String read(Reader in) throws Exception {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        // Reads 4096 characters at a time until read returns -1 at end of input; a return of 0
        // also ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) sb.append(buf, 0, n);
        return sb.toString();
    }

    private static List<String> split(String text) {
        List<String> messages = new ArrayList<String>();
        // Line endings are normalized to \n before the split on lines that are exactly "---".
        // Blank pieces are dropped, leading blank lines are trimmed, and \n becomes \r\n again.
        // For example, "A\n---\nB\n" gives "A\r\n" and "B\r\n".
        for (String m : text.replace("\r\n", "\n").split("(?m)^---$\n?"))
            if (!m.trim().isEmpty()) messages.add(m.replaceAll("^\n+", "").replace("\n", "\r\n"));
        return messages;
    }
}
