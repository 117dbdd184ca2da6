/* Stand-in for WebSphere's ContextManagerFactory (com.ibm.ws.security.core): hands out the process's security context
 * manager. */
package com.ibm.ws.security.core;

public final class ContextManagerFactory {
    private static final ContextManager instance = new ContextManager();

    private ContextManagerFactory() {
    }

    public static ContextManager getInstance() {
        return instance;
    }
}
