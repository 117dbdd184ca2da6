/* Stand-in for WebSphere's channel framework exception (com.ibm.wsspi.channel.framework.exception.
 * ChainNotInboundException): an end point was asked of a chain that is not inbound. */
package com.ibm.wsspi.channel.framework.exception;

public class ChainNotInboundException extends Exception {
    public ChainNotInboundException(String message) {
        super(message);
    }
}
