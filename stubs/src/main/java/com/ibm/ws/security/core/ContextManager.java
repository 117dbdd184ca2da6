/* Stand-in for WebSphere's security context manager (com.ibm.ws.security.core.ContextManager): whether security is on
 * for the cell (the enabled attribute of the cell's security.xml in the configuration repository, off without one) and the credentials the host's security service issued,
 * by realm and LTPA token (the host registers a credential when it issues the token and removes it at logout). */
package com.ibm.ws.security.core;

import com.ibm.websphere.security.cred.WSCredential;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;

public class ContextManager {
    private final Map<String, WSCredential> credentials = new ConcurrentHashMap<String, WSCredential>();

    ContextManager() {
    }

    public boolean isCellSecurityEnabled() {
        File security = new File(System.getProperty("was.repository.root", "."), "cells/" + System.getProperty("was.cell.name") + "/security.xml");
        try {
            return security.exists() && Boolean.parseBoolean(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(security).getDocumentElement().getAttribute("enabled"));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + security, e);
        }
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
