/* Stand-in for WebSphere's SIP message (com.ibm.wsspi.sip.channel.SIPMessage): a SIP request or response read from
 * its text (start line, headers, body), with the header calls of the proxy's filters. Header names match without
 * regard to case and in their compact forms (i, t, v, f, m, ...); the values of a Via, Route or Record-Route header
 * line are separate instances. The remote address is where the message came from. */
package com.ibm.wsspi.sip.channel;

import com.ibm.wsspi.http.channel.HttpConstants;
import com.ibm.wsspi.http.channel.values.StatusCodes;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SIPMessage {
    public static final String HDR_CALL_ID = "Call-ID";
    public static final String HDR_TO = "To";
    public static final String HDR_VIA = "Via";
    public static final String HDR_ROUTE = "Route";

    public static final StatusCodes STATUS_UNAVAILABLE = HttpConstants.STATUS_UNAVAILABLE;

    private static final Map<String, String> COMPACT = new HashMap<String, String>();
    static {
        COMPACT.put("i", "call-id");
        COMPACT.put("t", "to");
        COMPACT.put("v", "via");
        COMPACT.put("f", "from");
        COMPACT.put("m", "contact");
        COMPACT.put("l", "content-length");
        COMPACT.put("c", "content-type");
        COMPACT.put("e", "content-encoding");
        COMPACT.put("k", "supported");
        COMPACT.put("s", "subject");
    }

    private final String startLine;
    private final boolean request;
    private final String secondToken;
    private final int resultCode;
    private final List<String[]> headers = new ArrayList<String[]>(); // {name as written, value}
    private final String body;
    private InetSocketAddress remoteAddress;

    public SIPMessage(String text) {
        int split = text.indexOf("\r\n\r\n");
        int bodyStart = split + 4;
        int lf = text.indexOf("\n\n");
        if (lf >= 0 && (split < 0 || lf < split)) {
            split = lf;
            bodyStart = lf + 2;
        }
        String head = (split < 0) ? text : text.substring(0, split);
        body = (split < 0) ? "" : text.substring(bodyStart);

        String[] lines = head.split("\r?\n");
        startLine = lines[0].trim();
        String[] tokens = startLine.split(" ", 3);
        if (tokens.length < 3) throw new IllegalArgumentException("malformed SIP start line: " + startLine);
        request = !tokens[0].startsWith("SIP/");
        secondToken = tokens[1];
        if (request) {
            if (!tokens[2].trim().startsWith("SIP/")) throw new IllegalArgumentException("malformed request line: " + startLine);
            resultCode = 0;
        } else {
            try {
                resultCode = Integer.parseInt(tokens[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("malformed status line: " + startLine);
            }
        }

        List<String> unfolded = new ArrayList<String>();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() == 0) continue;
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !unfolded.isEmpty()) {
                unfolded.set(unfolded.size() - 1, unfolded.get(unfolded.size() - 1) + " " + line.trim());
            } else {
                unfolded.add(line);
            }
        }
        for (String line : unfolded) {
            int colon = line.indexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("malformed header line: " + line);
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            String key = key(name);
            if (key.equals("via") || key.equals("route") || key.equals("record-route")) {
                for (String item : splitList(value)) headers.add(new String[] { name, item });
            } else {
                headers.add(new String[] { name, value });
            }
        }
    }

    public boolean isRequest() {
        return request;
    }

    // the method of a request, or of the CSeq of a response (null if it has none)
    public String getMethod() {
        if (request) return startLine.substring(0, startLine.indexOf(' '));
        String cseq = getHeaderAsString("CSeq");
        if (cseq == null) return null;
        String[] parts = cseq.trim().split("\\s+");
        return (parts.length < 2) ? null : parts[1];
    }

    // the status code of a response; 0 for a request
    public int getResultCode() {
        return resultCode;
    }

    // the second token of the start line: the Request-URI of a request
    public byte[] getSecondToken() {
        return secondToken.getBytes(StandardCharsets.UTF_8);
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    // the first value of the header, or null
    public String getHeaderAsString(String name) {
        return retrieveHeaderInUTF8Format(name, 0);
    }

    // the value of the instance-th header of that name, or null
    public String retrieveHeaderInUTF8Format(String name, int instance) {
        String key = key(name);
        int n = 0;
        for (String[] h : headers) {
            if (key(h[0]).equals(key) && n++ == instance) return h[1];
        }
        return null;
    }

    public int getNumberOfHeaderInstances(String name) {
        String key = key(name);
        int n = 0;
        for (String[] h : headers) {
            if (key(h[0]).equals(key)) n++;
        }
        return n;
    }

    // replaces every instance of the header by this value, or adds it at the end
    public void setHeader(String name, String value) {
        String key = key(name);
        int at = -1;
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (key(headers.get(i)[0]).equals(key)) {
                headers.remove(i);
                at = i;
            }
        }
        headers.add(at < 0 ? headers.size() : at, new String[] { name, value });
    }

    // adds one more instance, after the last one of that name (or at the end)
    public void appendHeader(String name, String value) {
        String key = key(name);
        int at = headers.size();
        for (int i = 0; i < headers.size(); i++) {
            if (key(headers.get(i)[0]).equals(key)) at = i + 1;
        }
        headers.add(at, new String[] { name, value });
    }

    public void removeHeader(String name) {
        String key = key(name);
        Iterator<String[]> it = headers.iterator();
        while (it.hasNext()) {
            if (key(it.next()[0]).equals(key)) it.remove();
        }
    }

    // the message as text: start line, one line per header instance, empty line, body
    public String getStringRepresentation() {
        StringBuilder sb = new StringBuilder(startLine).append("\r\n");
        for (String[] h : headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        return sb.append("\r\n").append(body).toString();
    }

    public String toString() {
        return startLine;
    }

    private static String key(String name) {
        String lower = name.trim().toLowerCase();
        String full = COMPACT.get(lower);
        return (full == null) ? lower : full;
    }

    // splits a header value at the commas that are outside quotes and angle brackets (also used by RouteHeader)
    public static List<String> splitList(String value) {
        List<String> items = new ArrayList<String>();
        boolean quoted = false;
        int depth = 0;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\')) quoted = !quoted;
            else if (!quoted && c == '<') depth++;
            else if (!quoted && c == '>') depth--;
            else if (!quoted && depth == 0 && c == ',') {
                items.add(value.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(value.substring(start).trim());
        return items;
    }
}
