/* Stand-in for WebSphere's SIP channel exception (com.ibm.wsspi.sip.channel.exception.InvalidSIPNameAddrException):
 * a name-addr (or a list of them) that does not parse. */
package com.ibm.wsspi.sip.channel.exception;

public class InvalidSIPNameAddrException extends Exception {
    public InvalidSIPNameAddrException(String message) {
        super(message);
    }
}
