/* Stand-in for WebSphere's LanguageManagerFactory (com.ibm.wsspi.expr): hands out the process's language manager. */
package com.ibm.wsspi.expr;

public final class LanguageManagerFactory {
    private static final LanguageManager manager = new LanguageManager();

    private LanguageManagerFactory() {
    }

    public static LanguageManager getManager() {
        return manager;
    }
}
