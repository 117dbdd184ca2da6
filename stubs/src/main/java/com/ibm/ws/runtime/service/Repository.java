/* Stand-in for WebSphere's configuration repository of a process (com.ibm.ws.runtime.service.Repository): gives the
 * root through which the configuration documents are read. Built by RepositoryImpl. */
package com.ibm.ws.runtime.service;

public interface Repository {
    ConfigRoot getConfigRoot();
}
