/* Stand-in for WebSphere's classification language registry (com.ibm.ws.classify.definitions.Protocols): the HTTP and
 * SIP classification languages, each filled by the initializer class named in a setting, loaded by name at run time:
 *   -Dcom.ibm.ws.classify.http.initializer (default com.ibm.ws.classify.expr.HttpLanguageInitializer, from com.ibm.ws.classify.expr)
 *   -Dcom.ibm.ws.classify.sip.initializer  (default com.ibm.ws.classify.definitions.SipLanguageInitializer)
 * An initializer that cannot be loaded or fails is logged; its language then knows no operands of that protocol,
 * and rules naming them are rejected as unknown operands. */
package com.ibm.ws.classify.definitions;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.expr.LanguageInitializer;
import com.ibm.wsspi.expr.LanguageManagerFactory;

public final class Protocols {
    private static final TraceComponent tc = Tr.register(Protocols.class, "Classify", null);
    public static final Language HTTP = create("HTTP", "com.ibm.ws.classify.http.initializer",
                                               "com.ibm.ws.classify.expr.HttpLanguageInitializer");
    public static final Language SIP = create("SIP", "com.ibm.ws.classify.sip.initializer",
                                              "com.ibm.ws.classify.definitions.SipLanguageInitializer");

    private Protocols() {
    }

    private static Language create(String name, String setting, String defaultInitializer) {
        Language language = LanguageManagerFactory.getManager().createLanguage(name);
        String className = System.getProperty(setting, defaultInitializer);
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Protocols.class.getClassLoader();
            Class<?> cls = Class.forName(className, true, loader);
            ((LanguageInitializer) cls.getDeclaredConstructor().newInstance()).initializeLanguage(language);
        } catch (Exception | LinkageError e) {
            Tr.warning(tc, "language " + name + ": initializer " + className + " (" + setting + ") failed: " + e);
        }
        return language;
    }
}
