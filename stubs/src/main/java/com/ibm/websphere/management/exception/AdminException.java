/* Stand-in for WebSphere's admin failure (com.ibm.websphere.management.exception.AdminException). */
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {
    public AdminException(String message) {
        super(message);
    }

    public AdminException(String message, Throwable cause) {
        super(message, cause);
    }
}
