/* Stand-in for WebSphere's DisplayNameResolver (com.ibm.wsspi.expr.core): turns a display key into text for a locale. */
package com.ibm.wsspi.expr.core;

import java.util.Locale;

public interface DisplayNameResolver {
    String getDisplayName(String key, Locale locale);
}
