/* Stand-in for WebSphere's remote repository client factory
 * (com.ibm.websphere.management.repository.client.ConfigRepositoryClientFactory): the repository of the server that
 * the connector properties (host, port, type) reach. No network: the server must be one the cell's serverindex
 * documents place at that address (AdminClientFactory), and every process here shares the one repository that
 * was.repository.root names. */
package com.ibm.websphere.management.repository.client;

import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;

import java.util.Properties;

public class ConfigRepositoryClientFactory {
    public static ConfigRepository getConfigRepositoryClient(Properties props) throws AdminException {
        try {
            AdminClientFactory.createAdminClient(props);
        } catch (ConnectorException e) {
            throw new AdminException("cannot reach the repository at " + props, e);
        }
        ConfigRepository repository = ConfigRepositoryFactory.getConfigRepository();
        if (repository == null) throw new AdminException("no repository (was.repository.root not set)");
        return repository;
    }
}
