/* Stand-in for WebSphere's HTTP filter statuses (com.ibm.wsspi.proxy.filter.http.HttpFilterStatusCode): the same
 * objects as the SIP filter statuses. */
package com.ibm.wsspi.proxy.filter.http;

import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;

public class HttpFilterStatusCode {
    public static final StatusCodes STATUS_FILTER_SUCCESS = SipFilterStatusCode.STATUS_FILTER_SUCCESS;
}
