package com.ibm.wsspi.odr;

/**
 * What the ODR knows of a server's admission.
 */
public interface XdServerStats {

    /** The counts of requests admission control permitted and rejected. */
    long[] getAdmissionRatio();
}
