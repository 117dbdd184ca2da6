/* Stand-in for WebSphere's service registry (com.ibm.wsspi.runtime.service.WsServiceRegistry): the host registers a
 * service under its class at boot; getService hands it back, or null where none was registered. */
package com.ibm.wsspi.runtime.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WsServiceRegistry {
    private static final Map<Class, Object> services = new ConcurrentHashMap<Class, Object>();

    public static Object getService(Object caller, Class serviceClass) {
        return services.get(serviceClass);
    }

    public static void addService(Class serviceClass, Object service) {
        services.put(serviceClass, service);
    }

    public static void removeService(Class serviceClass) {
        services.remove(serviceClass);
    }
}
