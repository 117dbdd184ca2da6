/* Stand-in for the ODC's process-role helper (com.ibm.ws.odc.nd.util.Util), read from the process identity. */
package com.ibm.ws.odc.nd.util;

import com.ibm.websphere.management.AdminServiceFactory;

public class Util {
    public static boolean isODR() {
        return "ONDEMAND_ROUTER".equals(AdminServiceFactory.getAdminService().getServerType());
    }

    public static boolean isManagedProcess() {
        return "ManagedProcess".equals(AdminServiceFactory.getAdminService().getProcessType());
    }
}
