package com.ibm.wsspi.odr;

/**
 * The ODR's context of one request: its classification and routing decisions.
 */
public interface XdServiceContext {

    int getImportance();

    double getAdmissionControlRandomValue();
}
