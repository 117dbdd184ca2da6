package com.ibm.wsspi.odr;

import com.ibm.ws.odr.OdrManagerImpl;

/**
 * Hands out the one OdrManager of the process, created on first use.
 */
public class OdrManagerFactory {

    private static OdrManagerImpl manager = null;

    /**
     * Synchronized so one manager is created. A failed creation leaves it null, and the next call
     * tries again.
     */
    public static synchronized OdrManager getManager() {
        if (manager == null) {
            try {
                manager = new OdrManagerImpl();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create the ODR manager", e);
            }
        }
        return manager;
    }
}
