/*
 * Registers a trace component whose debug switch makes Trace append full message text.
 */
package com.ibm.ws.odr.sip;

import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;

public class TraceVerbose {
    public static final TraceComponent tc = TrUtil.register(TraceVerbose.class);
}
