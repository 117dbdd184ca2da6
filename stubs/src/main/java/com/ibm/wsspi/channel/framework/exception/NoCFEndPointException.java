/* Stand-in for WebSphere's channel framework exception (com.ibm.wsspi.channel.framework.exception.
 * NoCFEndPointException): the chain has no end point (or there is no such chain). */
package com.ibm.wsspi.channel.framework.exception;

public class NoCFEndPointException extends Exception {
    public NoCFEndPointException(String message) {
        super(message);
    }
}
