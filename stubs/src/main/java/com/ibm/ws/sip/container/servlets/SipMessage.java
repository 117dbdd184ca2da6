/* Stand-in for the SIP container's parsed request (com.ibm.ws.sip.container.servlets): a SIP message read from its
 * text - the request line, then "Name: value" header lines up to an empty line (names match case-insensitively,
 * the compact forms i, f, t, v, m stand for Call-ID, From, To, Via, Contact). Arrival is the time it was parsed. */
package com.ibm.ws.sip.container.servlets;

import com.ibm.ws.sip.container.servlets.ext.SipServletMessageExt;

import java.util.ArrayList;
import java.util.List;

public class SipMessage implements SipServletMessageExt {
    private final String method;
    private final String requestUri;
    private final List<String[]> headers = new ArrayList<String[]>();
    private final long arrivedTime;

    public SipMessage(String text) {
        this(text, System.currentTimeMillis());
    }

    public SipMessage(String text, long arrivedTime) {
        String[] lines = text.replace("\r\n", "\n").split("\n");
        int i = 0;
        while (i < lines.length && lines[i].trim().length() == 0) i++;
        if (i == lines.length) throw new IllegalArgumentException("empty SIP message");
        String[] requestLine = lines[i++].trim().split("\\s+");
        if (requestLine.length != 3 || !requestLine[2].startsWith("SIP/"))
            throw new IllegalArgumentException("not a SIP request line: " + lines[i - 1]);
        method = requestLine[0];
        requestUri = requestLine[1];
        for (; i < lines.length && lines[i].trim().length() > 0; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("not a SIP header line: " + lines[i]);
            headers.add(new String[] { fullName(lines[i].substring(0, colon).trim()), lines[i].substring(colon + 1).trim() });
        }
        this.arrivedTime = arrivedTime;
    }

    private static String fullName(String name) {
        if (name.equalsIgnoreCase("i")) return "Call-ID";
        if (name.equalsIgnoreCase("f")) return "From";
        if (name.equalsIgnoreCase("t")) return "To";
        if (name.equalsIgnoreCase("v")) return "Via";
        if (name.equalsIgnoreCase("m")) return "Contact";
        return name;
    }

    public synchronized String getHeader(String name) {
        name = fullName(name);
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return null;
    }

    public synchronized void removeHeader(String name) {
        name = fullName(name);
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) headers.remove(i);
        }
    }

    public String getMethod() {
        return method;
    }

    public String getRequestURI() {
        return requestUri;
    }

    public String getFrom() {
        return getHeader("From");
    }

    public String getCallId() {
        return getHeader("Call-ID");
    }

    public long getArrivedTime() {
        return arrivedTime;
    }

    public String toString() {
        return method + " " + requestUri + " (Call-ID " + getCallId() + ")";
    }
}
