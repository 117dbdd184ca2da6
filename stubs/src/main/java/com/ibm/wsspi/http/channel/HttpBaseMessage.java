/* Stand-in for WebSphere's HTTP message (com.ibm.wsspi.http.channel.HttpBaseMessage): the first line and the headers
 * of a request or response, read from message text; header names match without regard to case. */
package com.ibm.wsspi.http.channel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HttpBaseMessage {
    private final String firstLine;
    private final List<String[]> headers = new ArrayList<String[]>();

    // head: the first line and the header lines, up to (without) the empty line before the body
    protected HttpBaseMessage(String head) {
        String[] lines = head.split("\r?\n");
        firstLine = lines[0].trim();
        if (firstLine.length() == 0) throw new IllegalArgumentException("empty HTTP message");
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() == 0) continue;
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !headers.isEmpty()) {
                String[] last = headers.get(headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("malformed header line: " + line);
            headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
        }
    }

    protected String getFirstLine() {
        return firstLine;
    }

    // the first value of the header, or null
    public String getHeaderAsString(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return null;
    }

    protected List<String> getHeaderValues(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) values.add(h[1]);
        }
        return values;
    }

    // replaces every value of the header by this one, or adds it
    public void setHeader(String name, String value) {
        Iterator<String[]> it = headers.iterator();
        while (it.hasNext()) {
            if (it.next()[0].equalsIgnoreCase(name)) it.remove();
        }
        headers.add(new String[] { name, value });
    }

    // the first line and the headers as message text
    public String toString() {
        StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
        for (String[] h : headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        return sb.toString();
    }
}
