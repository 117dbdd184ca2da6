/* Stand-in for WebSphere's configuration repository failure
 * (com.ibm.websphere.management.exception.RepositoryException). */
package com.ibm.websphere.management.exception;

public class RepositoryException extends AdminException {
    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
