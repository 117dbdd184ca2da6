/* Stand-in for WebSphere's SIP Via header (com.ibm.wsspi.sip.channel.protocol.ViaHeader): protocol
 * (SIP/2.0/transport), sent-by (host[:port], an IPv6 host in brackets) and parameters (branch, received, ...), parsed
 * from a Via value or built and marshalled into one. */
package com.ibm.wsspi.sip.channel.protocol;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViaHeader {
    private static final Pattern VIA = Pattern.compile("\\s*([^/\\s]+)\\s*/\\s*([^/\\s]+)\\s*/\\s*([^\\s;]+)\\s+([^;]+)(.*)");

    private String protocol;
    private String sentBy;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public ViaHeader() {
    }

    // a single Via value; IllegalArgumentException when it is not one
    public static ViaHeader parseViaHeader(String value) {
        if (value == null) throw new IllegalArgumentException("null Via header");
        Matcher m = VIA.matcher(value);
        if (!m.matches()) throw new IllegalArgumentException("malformed Via header: " + value);
        ViaHeader via = new ViaHeader();
        via.protocol = m.group(1) + "/" + m.group(2) + "/" + m.group(3).toUpperCase();
        via.sentBy = m.group(4).replaceAll("\\s", "");
        if (via.sentBy.length() == 0) throw new IllegalArgumentException("no sent-by in Via header: " + value);
        String[] items = m.group(5).split(";");
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            if (item.length() == 0) continue;
            int eq = item.indexOf('=');
            if (eq < 0) via.parameters.put(item.toLowerCase(), "");
            else via.parameters.put(item.substring(0, eq).trim().toLowerCase(), item.substring(eq + 1).trim());
        }
        return via;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSentBy() {
        return sentBy;
    }

    public void setSentBy(String sentBy) {
        this.sentBy = sentBy;
    }

    public void setBranchId(String branchId) {
        parameters.put("branch", branchId);
    }

    // the received parameter, or null
    public String getReceived() {
        return parameters.get("received");
    }

    public String marshallViaHeader() {
        if (protocol == null || sentBy == null) throw new IllegalStateException("Via header needs protocol and sent-by");
        StringBuilder sb = new StringBuilder(protocol).append(' ').append(sentBy);
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            sb.append(';').append(p.getKey());
            if (p.getValue().length() > 0) sb.append('=').append(p.getValue());
        }
        return sb.toString();
    }

    public String toString() {
        return (protocol == null || sentBy == null) ? "Via[" + protocol + " " + sentBy + "]" : marshallViaHeader();
    }
}
