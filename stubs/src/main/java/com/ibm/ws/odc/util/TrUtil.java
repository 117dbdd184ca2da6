/* Stand-in for the ODC's trace helper (com.ibm.ws.odc.util.TrUtil): registers a class under the ODC group and
 * reports an exception as a warning and an FFDC incident. */
package com.ibm.ws.odc.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;

public class TrUtil {
    public static TraceComponent register(Class c) {
        return Tr.register(c, "ODC", null);
    }

    public static void warning(Throwable t, Object sourceId, String probeId, TraceComponent tc) {
        Tr.warning(tc, probeId, t);
        FFDCFilter.processException(t, sourceId.getClass().getName(), probeId, sourceId);
    }
}
