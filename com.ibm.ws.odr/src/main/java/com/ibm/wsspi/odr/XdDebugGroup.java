package com.ibm.wsspi.odr;

/**
 * A named group of the ODR's per-request debug output.
 */
public interface XdDebugGroup {

    String getName();
}
