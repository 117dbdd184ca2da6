/* Stand-in for WebSphere's JSSE helper (com.ibm.websphere.ssl.JSSEHelper): the SSL configuration is the set of
 * com.ibm.ssl.* system properties the administrator set (e.g. com.ibm.ssl.protocol); an SSL context is made with that
 * protocol (default TLS) and the JDK's default key and trust managers (javax.net.ssl.* properties). */
package com.ibm.websphere.ssl;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public class JSSEHelper {
    private static final JSSEHelper instance = new JSSEHelper();

    public static JSSEHelper getInstance() {
        return instance;
    }

    // alias and connectionInfo select among configurations in WebSphere; here there is one
    public Properties getProperties(String alias, Map connectionInfo, Object listener) throws SSLException {
        Properties props = new Properties();
        Properties system = System.getProperties();
        for (Enumeration e = system.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.startsWith("com.ibm.ssl.")) props.setProperty(name, system.getProperty(name));
        }
        return props;
    }

    /**
     * listener is ignored; WebSphere registers it to hear of changes to that SSL configuration.
     */
    public SSLContext getSSLContext(String alias, Map connectionInfo, Object listener) throws SSLException {
        String protocol = getProperties(alias, connectionInfo, listener).getProperty("com.ibm.ssl.protocol", "TLS");
        try {
            SSLContext context = SSLContext.getInstance(protocol);
            context.init(null, null, null);
            return context;
        } catch (Exception e) {
            throw new SSLException("no SSL context for protocol " + protocol, e);
        }
    }
}
