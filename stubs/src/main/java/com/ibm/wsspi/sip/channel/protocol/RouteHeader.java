/* Stand-in for WebSphere's SIP Route header (com.ibm.wsspi.sip.channel.protocol.RouteHeader): the comma-separated
 * list of name-addrs of a Route header value. */
package com.ibm.wsspi.sip.channel.protocol;

import com.ibm.wsspi.sip.channel.exception.InvalidSIPNameAddrException;

import java.util.ArrayList;
import java.util.List;

public class RouteHeader {
    private final List<NameAddr> routeList;

    private RouteHeader(List<NameAddr> routeList) {
        this.routeList = routeList;
    }

    public static RouteHeader createRouteHeader(String value) throws InvalidSIPNameAddrException {
        if (value == null) throw new InvalidSIPNameAddrException("null Route header");
        List<NameAddr> list = new ArrayList<NameAddr>();
        List<String> items = splitList(value);
        for (String item : items) {
            NameAddr nameAddr = new NameAddr();
            nameAddr.parseHeader(item);
            list.add(nameAddr);
        }
        if (list.isEmpty()) throw new InvalidSIPNameAddrException("empty Route header");
        return new RouteHeader(list);
    }

    // splits at the commas that are outside quotes and angle brackets
    private static List<String> splitList(String value) {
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
        String last = value.substring(start).trim();
        if (last.length() > 0 || !items.isEmpty()) items.add(last);
        return items;
    }

    // the NameAddr entries, in order
    public List<NameAddr> getRouteList() {
        return routeList;
    }
}
