package com.ibm.ws.odr;

import com.ibm.ws.runtime.ServerRuntime;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odr.OdrManager;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.proxy.filter.FilterPointName;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;
import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;
import com.ibm.wsspi.sip.channel.SIPMessage;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The host's part for the ODR tests: boots odr1 of the sample cell (example/config) once per JVM as the runtime does,
 * with the ODR's HTTP filters registered as the host's HTTP workload management does, and runs messages through the
 * proxy's filter points.
 */
public class OdrTestHost {
    public static final String CELL = "odrCell";
    private static FilterManagerService fms;

    public static FilterManagerService boot() throws Exception {
        return boot(new File("../example/config"));
    }

    /** Boots odr1 of the configuration repository at root (once per JVM). */
    public static synchronized FilterManagerService boot(File root) throws Exception {
        // fms is set only after every step below succeeds, so a boot that throws is tried again on
        // the next call; synchronized so that concurrent callers boot only once.
        if (fms == null) {
            ServerRuntime.boot(root, CELL, "odrNode", "odr1");
            new ServerQuiesceService().initialize(null);
            new OdrService().initialize(null);
            OdrManager mgr = OdrManagerFactory.getManager();
            // The last argument orders filters within a filter point: the first-request filter
            // takes the highest value and the last-response filter takes 0.
            mgr.registerHttpFilter("HttpFirstRequestFilter", "com.ibm.ws.odr.http.filter.HttpFirstRequestFilter",
                "ODR HTTP First Request Filter", FilterPointName.REQUEST_RECEIVED, Integer.MAX_VALUE);
            mgr.registerHttpFilter("HttpThrottleRequestFilter", "com.ibm.ws.odr.http.filter.HttpThrottleRequestFilter",
                "ODR HTTP Throttle Request Filter", FilterPointName.REQUEST_RECEIVED, 10000);
            mgr.registerHttpFilter("HttpLastResponseFilter", "com.ibm.ws.odr.http.filter.HttpLastResponseFilter",
                "ODR HTTP Last Response Filter", FilterPointName.RESPONSE_SENT, 0);
            fms = (FilterManagerService) WsServiceRegistry.getService(OdrTestHost.class, FilterManagerService.class);
        }
        return fms;
    }

    /** Copies the sample configuration (example/config) to dir; returns dir. */
    public static File copySample(File dir) throws Exception {
        Path sample = Paths.get("../example/config");
        try (Stream<Path> files = Files.walk(sample)) {
            // The stream is walked with a plain loop rather than forEach, so the IOException from
            // Files.copy can leave the method; try-with-resources closes the walk.
            for (Path f : (Iterable<Path>) files::iterator) {
                // Directories come from each file's parent, so empty directories of the sample are
                // not copied.
                if (Files.isDirectory(f)) continue;
                Path to = dir.toPath().resolve(sample.relativize(f).toString());
                Files.createDirectories(to.getParent());
                // Files.copy without options throws if the target exists, so dir must not already
                // hold any of the sample's files.
                Files.copy(f, to);
            }
        }
        return dir;
    }

    /** Writes the file of the copy at dir with text replaced by replacement, or with text when replacement is null. */
    public static void write(File dir, String file, String text, String replacement) throws Exception {
        Path path = dir.toPath().resolve(file);
        Files.createDirectories(path.getParent());
        // With a replacement the file must already exist; every occurrence is replaced, and a text
        // that is not found leaves the content unchanged without any error.
        if (replacement != null) text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace(text, replacement);
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A SIP message from its text (lines joined with CRLF), as it arrived over transport 0 UDP, 1 TCP or 2 TLS. */
    public static SipProxyServiceContext sip(int transport, boolean fromServer, String... lines) throws Exception {
        // The extra blank line ends the headers, so the message has an empty body.
        SIPMessage msg = new SIPMessage(String.join("\r\n", lines) + "\r\n\r\n");
        return new SipProxyServiceContext(boot().getWsMapFactory(), msg, transport,
            new InetSocketAddress("127.0.0.1", fromServer ? 5061 : 5070), fromServer);
    }

    /** Runs a request through REQUEST_RECEIVED then PROXY_REQUEST, a response through PROXY_RESPONSE_RECEIVED then RESPONSE_SENT. */
    public static StatusCodes deliver(SipProxyServiceContext psc) throws Exception {
        boolean request = psc.getMessage().isRequest();
        // boot() ensures fms is set before the second doFilters call.
        StatusCodes status = boot().doFilters(request ? FilterPointName.REQUEST_RECEIVED : FilterPointName.PROXY_RESPONSE_RECEIVED, psc);
        // Any status other than success stops the message before it reaches the second filter
        // point.
        if (status != SipFilterStatusCode.STATUS_FILTER_SUCCESS) return status;
        return fms.doFilters(request ? FilterPointName.PROXY_REQUEST : FilterPointName.RESPONSE_SENT, psc);
    }
}
