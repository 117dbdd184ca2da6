/* Stand-in for WebSphere's message catalog (com.ibm.ras.RASMessageCatalog): the text of a key in a resource bundle
 * for a locale, the key itself where the bundle lacks it. */
package com.ibm.ras;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RASMessageCatalog {
    private final String bundleName;
    private final Locale locale;

    public RASMessageCatalog(String bundleName, Locale locale) {
        this.bundleName = bundleName;
        this.locale = locale;
    }

    public String getMessage(String key) {
        try {
            return ResourceBundle.getBundle(bundleName, locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
