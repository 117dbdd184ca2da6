/* Stand-in for WebSphere's MBean lookup helper (com.ibm.ws.mbean.util.MBeanHelper): finds a registered MBean by an
 * ObjectName pattern in the process's platform MBean server, where the host registers the node's MBeans. */
package com.ibm.ws.mbean.util;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.TreeSet;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class MBeanHelper {
    private static final MBeanHelper helper = new MBeanHelper();

    public static MBeanHelper getHelper() {
        return helper;
    }

    // the first (by name) MBean matching the query, or null when none does or the query is malformed
    public ObjectName getMBean(String query) {
        try {
            Set<ObjectName> names = new TreeSet<ObjectName>(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName(query), null));
            return names.isEmpty() ? null : names.iterator().next();
        } catch (MalformedObjectNameException e) {
            return null;
        }
    }
}
