/* Stand-in for WebSphere's metadata accessor factory
 * (com.ibm.websphere.management.metadata.ManagedObjectMetadataAccessorFactory). The connection properties are not
 * read: every process here shares the one repository. */
package com.ibm.websphere.management.metadata;

import java.util.Properties;

public class ManagedObjectMetadataAccessorFactory {
    public static ManagedObjectMetadataAccessor createAccessor(Properties props) {
        return new ManagedObjectMetadataAccessor();
    }
}
