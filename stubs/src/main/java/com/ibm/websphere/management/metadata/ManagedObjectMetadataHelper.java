/* Stand-in for WebSphere's metadata helper (com.ibm.websphere.management.metadata.ManagedObjectMetadataHelper):
 * reads a node's product version from its metadata (com.ibm.websphere.baseProductVersion, e.g. "7.0.0.5"). */
package com.ibm.websphere.management.metadata;

import com.ibm.websphere.management.exception.AdminException;

public class ManagedObjectMetadataHelper {
    private final ManagedObjectMetadataAccessor accessor;

    public ManagedObjectMetadataHelper(ManagedObjectMetadataAccessor accessor) {
        this.accessor = accessor;
    }

    // the node's base product version, or null when its metadata does not give one
    public String getNodeBaseProductVersion(String node) throws AdminException {
        return accessor.getNodeMetadata(node).getProperty("com.ibm.websphere.baseProductVersion");
    }
}
