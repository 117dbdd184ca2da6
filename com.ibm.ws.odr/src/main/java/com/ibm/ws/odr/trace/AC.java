package com.ibm.ws.odr.trace;

import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;

/**
 * This class instantiates a <b>com.ibm.ejs.ras.TraceComponent</b> using the
 * ODR Trace utility.
 */
public class AC {
    /**
     * Registered once, when the class loads, under the shared ODR group and message bundle.
     */
    public static final TraceComponent tc = TrUtil.register(AC.class);
}
