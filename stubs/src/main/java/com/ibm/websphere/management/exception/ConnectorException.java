/* Stand-in for WebSphere's connector failure (com.ibm.websphere.management.exception.ConnectorException): the
 * server at the other end of an admin client cannot be reached. Not an AdminException here: the callers catch both. */
package com.ibm.websphere.management.exception;

public class ConnectorException extends Exception {
    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
