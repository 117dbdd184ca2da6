/* Stand-in for the SIP container's message (com.ibm.ws.sip.container.servlets.ext.SipServletMessageExt): the
 * headers of a received SIP message and the time it arrived (see com.ibm.ws.sip.container.servlets.SipMessage). */
package com.ibm.ws.sip.container.servlets.ext;

public interface SipServletMessageExt {
    // the first value of the header, or null
    String getHeader(String name);

    void removeHeader(String name);

    String getMethod();

    String getFrom();

    String getCallId();

    // milliseconds since the epoch
    long getArrivedTime();
}
