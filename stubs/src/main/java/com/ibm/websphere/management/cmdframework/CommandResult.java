/* Stand-in for WebSphere's admin command result (com.ibm.websphere.management.cmdframework.CommandResult): whether the
 * command did its work, and if not the exception that stopped it. */
package com.ibm.websphere.management.cmdframework;

public class CommandResult {
    private final Throwable exception;

    CommandResult(Throwable exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    // null when successful
    public Throwable getException() {
        return exception;
    }
}
