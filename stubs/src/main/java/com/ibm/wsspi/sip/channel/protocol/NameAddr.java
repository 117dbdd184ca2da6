/* Stand-in for WebSphere's SIP name-addr (com.ibm.wsspi.sip.channel.protocol.NameAddr): the value of a To, From,
 * Contact or Route header, ["display name"] <uri> or a bare uri, followed by header parameters such as tag. */
package com.ibm.wsspi.sip.channel.protocol;

import com.ibm.wsspi.sip.channel.exception.InvalidSIPNameAddrException;

import java.util.LinkedHashMap;
import java.util.Map;

public class NameAddr {
    private String uri;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public NameAddr() {
    }

    public void parseHeader(String header) throws InvalidSIPNameAddrException {
        if (header == null) throw new InvalidSIPNameAddrException("null name-addr");
        String s = header.trim();
        parameters.clear();
        uri = null;
        String params;
        int lt = indexOutsideQuotes(s, '<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0) throw new InvalidSIPNameAddrException("unbalanced '<' in " + header);
            uri = s.substring(lt + 1, gt).trim();
            params = s.substring(gt + 1).trim();
            if (params.length() > 0 && params.charAt(0) != ';') {
                throw new InvalidSIPNameAddrException("unexpected text after '>' in " + header);
            }
        } else {
            // a bare URI: its parameters belong to the header
            int semi = s.indexOf(';');
            uri = (semi < 0) ? s : s.substring(0, semi).trim();
            params = (semi < 0) ? "" : s.substring(semi);
        }
        if (uri.length() == 0 || uri.indexOf(':') <= 0 || uri.indexOf(' ') >= 0) {
            throw new InvalidSIPNameAddrException("no URI in " + header);
        }
        String[] items = params.split(";");
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            if (item.length() == 0) continue;
            int eq = item.indexOf('=');
            if (eq == 0) throw new InvalidSIPNameAddrException("bad parameter '" + item + "' in " + header);
            if (eq < 0) parameters.put(item.toLowerCase(), "");
            else parameters.put(item.substring(0, eq).trim().toLowerCase(), item.substring(eq + 1).trim());
        }
    }

    public String getURI() {
        return uri;
    }

    // the tag header parameter, or null
    public String getTagParameter() {
        return parameters.get("tag");
    }

    static int indexOutsideQuotes(String s, char c) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' && (i == 0 || s.charAt(i - 1) != '\\')) quoted = !quoted;
            else if (ch == c && !quoted) return i;
        }
        return -1;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(uri).append(">");
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            sb.append(';').append(p.getKey());
            if (p.getValue().length() > 0) sb.append('=').append(p.getValue());
        }
        return sb.toString();
    }
}
