/* Stand-in for WebSphere's SIP filter statuses (com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode): what a filter
 * returns to go on to the next filter, to end the filter point, or to suspend the message. Any other StatusCodes a
 * filter returns is an error status the proxy answers with. The HTTP filter statuses are the same objects. */
package com.ibm.wsspi.proxy.filter.sip;

import com.ibm.wsspi.http.channel.values.StatusCodes;

public class SipFilterStatusCode {
    public static final StatusCodes STATUS_FILTER_SUCCESS = new StatusCodes(-1, "Filter success", true);
    public static final StatusCodes STATUS_FILTER_END = new StatusCodes(-2, "Filter end", true);
    public static final StatusCodes STATUS_FILTER_WAIT = new StatusCodes(-3, "Filter wait", true);
}
