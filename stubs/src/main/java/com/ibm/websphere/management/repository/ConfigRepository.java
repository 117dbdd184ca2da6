/* Stand-in for WebSphere's configuration repository (com.ibm.websphere.management.repository.ConfigRepository):
 * documents and folders by URI relative to the repository root ("cells/<cell>/nodes/<node>/serverindex.xml"). */
package com.ibm.websphere.management.repository;

import com.ibm.websphere.management.exception.RepositoryException;

public interface ConfigRepository {
    // the document at uri, or null when there is none
    DocumentContentSource extract(String uri) throws RepositoryException;

    // the URIs (no trailing "/") below parentUri, down to depth levels; type 1: documents, 2: folders, 3: both
    String[] listResourceNames(String parentUri, int type, int depth);
}
