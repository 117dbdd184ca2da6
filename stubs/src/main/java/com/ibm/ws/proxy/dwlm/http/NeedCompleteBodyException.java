/* Stand-in for the proxy's signal (com.ibm.ws.proxy.dwlm.http.NeedCompleteBodyException) that a rule needs the whole
 * request body, which the proxy must read before classifying the request again. Made by class name. */
package com.ibm.ws.proxy.dwlm.http;

public class NeedCompleteBodyException extends Exception {
    public NeedCompleteBodyException() {
        super("the complete request body is needed");
    }
}
