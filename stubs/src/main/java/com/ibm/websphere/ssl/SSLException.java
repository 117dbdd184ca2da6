/* Stand-in for WebSphere's SSL exception (com.ibm.websphere.ssl.SSLException): an SSL configuration or context could
 * not be had. */
package com.ibm.websphere.ssl;

public class SSLException extends Exception {
    public SSLException(String message, Throwable cause) {
        super(message, cause);
    }
}
