package com.ibm.wsspi.odr;

/**
 * Told of each request the ODR rejects because its servers' memory is overloaded.
 */
public interface XdMemoryOverloadListener {

    /**
     * Registered and removed through OdrManager's add/removeMemoryOverloadListener.
     */
    void memoryOverloadNotification(XdServiceContext xdCtx);
}
