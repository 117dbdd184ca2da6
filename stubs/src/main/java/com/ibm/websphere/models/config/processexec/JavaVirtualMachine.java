/* Stand-in for WebSphere's JVM settings model (com.ibm.websphere.models.config.processexec.JavaVirtualMachine):
 * <jvmEntries maximumHeapSize="<MB>"/>. */
package com.ibm.websphere.models.config.processexec;

import com.ibm.websphere.resource.ConfigObject;

public class JavaVirtualMachine extends ConfigObject {
    public boolean isSetMaximumHeapSize() {
        return isSet("maximumHeapSize");
    }

    public int getMaximumHeapSize() {
        return getInt("maximumHeapSize", 0);
    }
}
