/* Stand-in for WebSphere's SIP Route header (com.ibm.wsspi.sip.channel.protocol.RouteHeader): the comma-separated
 * list of name-addrs of a Route header value. */
package com.ibm.wsspi.sip.channel.protocol;

import com.ibm.wsspi.sip.channel.SIPMessage;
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
        if (value.trim().length() == 0) throw new InvalidSIPNameAddrException("empty Route header");
        List<NameAddr> list = new ArrayList<NameAddr>();
        for (String item : SIPMessage.splitList(value)) {
            NameAddr nameAddr = new NameAddr();
            nameAddr.parseHeader(item);
            list.add(nameAddr);
        }
        return new RouteHeader(list);
    }

    // the NameAddr entries, in order
    public List<NameAddr> getRouteList() {
        return routeList;
    }
}
