/* Stand-in for WebSphere's classification security helper (com.ibm.ws.classify.filter.SecurityUtil): the credential of
 * an HTTP request, found from its LTPA cookie (LtpaToken2, else LtpaToken) among the credentials the host's security
 * service registered with the context manager for the realm. */
package com.ibm.ws.classify.filter;

import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.ws.security.core.ContextManager;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.wsspi.http.channel.HttpRequestMessage;

import javax.servlet.http.Cookie;

public class SecurityUtil {
    private static final String[] LTPA_COOKIES = { "LtpaToken2", "LtpaToken" };

    // null when the request carries no LTPA cookie or its token stands for no credential of the realm
    public static WSCredential getWSCredentialFromLtpaCookie(String realm, HttpRequestMessage request) {
        ContextManager cm = ContextManagerFactory.getInstance();
        for (int i = 0; i < LTPA_COOKIES.length; i++) {
            Cookie cookie = request.getCookie(LTPA_COOKIES[i]);
            if (cookie == null) continue;
            WSCredential credential = cm.getCredential(realm, cookie.getValue());
            if (credential != null) return credential;
        }
        return null;
    }
}
