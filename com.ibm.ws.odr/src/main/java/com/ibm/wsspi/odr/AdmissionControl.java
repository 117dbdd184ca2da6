package com.ibm.wsspi.odr;

import com.ibm.ws.odr.ac.AC1;

/**
 * Decides whether a server admits a request.
 */
public interface AdmissionControl extends Comparable {

    /** Admits everything. */
    AdmissionControl ADMIT_ALL = new AC1(100, 150, 125);

    /** Admits nothing. */
    AdmissionControl ADMIT_NONE = new AC1(0, 150, 125);

    /**
     * Interface fields are static and final: ADMIT_ALL and ADMIT_NONE are single shared instances.
     */
    boolean isEnabled();

    boolean shouldAdmit(XdServiceContext ctx);

    /** Reads the server's current values from the ODC. */
    void loadFromODC();
}
