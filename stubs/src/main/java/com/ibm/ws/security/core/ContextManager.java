/* Stand-in for WebSphere's security context manager (com.ibm.ws.security.core.ContextManager): whether security is on
 * for the cell (setting was.security.enabled, default false) and the credentials the host's security service issued,
 * by realm and LTPA token (the host registers a credential when it issues the token and removes it at logout). */
package com.ibm.ws.security.core;

import com.ibm.websphere.security.cred.WSCredential;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContextManager {
    private final Map<String, WSCredential> credentials = new ConcurrentHashMap<String, WSCredential>();

    ContextManager() {
    }

    public boolean isCellSecurityEnabled() {
        return Boolean.getBoolean("was.security.enabled");
    }

    // host: the credential a token issued in the realm stands for
    public void registerCredential(String realm, String ltpaToken, WSCredential credential) {
        credentials.put(key(realm, ltpaToken), credential);
    }

    public void removeCredential(String realm, String ltpaToken) {
        credentials.remove(key(realm, ltpaToken));
    }

    // the credential of the token in the realm, or null
    public WSCredential getCredential(String realm, String ltpaToken) {
        if (ltpaToken == null) return null;
        return credentials.get(key(realm, ltpaToken));
    }

    private static String key(String realm, String ltpaToken) {
        return (realm == null ? "" : realm) + "\n" + ltpaToken;
    }
}
