/*
 * Activates the SIP server quiesce MBean when the component starts, on a server that has XD
 * enabled, runs as a managed process and, on z/OS, is the control region. Each failed check throws
 * ComponentDisabledException. An activation failure is only logged as a warning.
 */
package com.ibm.ws.odr;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.exception.ComponentDisabledException;
import com.ibm.ws.exception.ConfigurationError;
import com.ibm.ws.exception.ConfigurationWarning;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.odr.mbean.SIPServerQuiesceMBean;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.xd.util.XD;
import com.ibm.ws.xd.util.XDPlatformHelper;
import com.ibm.wsspi.runtime.component.WsComponentImpl;

public class ServerQuiesceService extends WsComponentImpl {
    // initialize tc
    private TraceComponent tc = TrUtil.register(ServerQuiesceService.class);

    /**
     * @see com.ibm.wsspi.runtime.component.WsComponent#initialize(java.lang.Object)
     */
    public void initialize(Object o) throws ConfigurationWarning,
            ConfigurationError, ComponentDisabledException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initialize");
        // check whether XD is enabled or not
        if (!XD.isEnabled()) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "initialize - XD disabled");
            throw new ComponentDisabledException("XD disabled");
        }

        // check whether we're running in a managed process
        if (!Util.isManagedProcess()) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "initialize - not a managed process");
            throw new ComponentDisabledException("not a managed process");
        }

        // check whether we're on a control region
        if (XDPlatformHelper.isZOS() && !XDPlatformHelper.isZOSControlRegion())
            {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "initialize - is ZOS and not CR");
                throw new ComponentDisabledException("is ZOS and not CR");
            }

        // make the SIP server quiesce MBean visible
        try {
            // Any Throwable from activation is logged as a warning, so initialize still completes
            // normally.
            SIPServerQuiesceMBean.activate();
        } catch (Throwable e) {
            TrUtil.warning(e, this, "OdrMBean.activate", tc);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "initialize");
    }
}
