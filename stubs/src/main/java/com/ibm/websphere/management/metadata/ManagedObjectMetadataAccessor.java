/* Stand-in for WebSphere's metadata accessor (com.ibm.websphere.management.metadata.ManagedObjectMetadataAccessor):
 * a node's metadata, the document cells/<cell>/nodes/<node>/node-metadata.properties of this process's cell in the
 * repository (ConfigRepositoryFactory). */
package com.ibm.websphere.management.metadata;

import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.DocumentContentSource;

import java.io.IOException;
import java.util.Properties;

/**
 * Reads node-metadata.properties from the local directory repository with no admin connection,
 * unlike WebSphere's accessor, which fetches node metadata over the connection it was created for.
 */
public class ManagedObjectMetadataAccessor {
    ManagedObjectMetadataAccessor() {
    }

    Properties getNodeMetadata(String node) throws AdminException {
        String uri = "cells/" + AdminServiceFactory.getAdminService().getCellName() + "/nodes/" + node + "/node-metadata.properties";
        ConfigRepository repository = ConfigRepositoryFactory.getConfigRepository();
        DocumentContentSource document = repository == null ? null : repository.extract(uri);
        if (document == null) throw new AdminException("no node metadata " + uri);
        Properties metadata = new Properties();
        try {
            metadata.load(document.getSource());
        } catch (IOException e) {
            throw new AdminException("cannot read " + uri, e);
        }
        return metadata;
    }
}
