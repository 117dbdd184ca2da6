/* Stand-in for WebSphere's classification DMI helper (com.ibm.ws.classify.util.DMIHelper): makes an exception of a
 * class named at run time, where the class is present (e.g. the proxy's NeedCompleteBodyException). */
package com.ibm.ws.classify.util;

public class DMIHelper {

    // a new instance (no-argument constructor), or null when the class is missing or not a constructible Exception
    public static Exception getNamedException(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = DMIHelper.class.getClassLoader();
            Class<?> cls = Class.forName(className, true, loader);
            if (!Exception.class.isAssignableFrom(cls)) return null;
            return (Exception) cls.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
