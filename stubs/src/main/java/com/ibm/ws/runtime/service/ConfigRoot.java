/* Stand-in for WebSphere's configuration root (com.ibm.ws.runtime.service.ConfigRoot): reads a document of the
 * configuration repository, named relative to a scope, into a Resource whose contents are the model objects of the
 * document (see com.ibm.websphere.resource.WASResourceSetImpl). A missing document is a FileNotFoundException. */
package com.ibm.ws.runtime.service;

import org.eclipse.emf.ecore.resource.Resource;

import java.io.IOException;

public interface ConfigRoot {
    // <root>/cells/ or, for a repository of a cell, <root>/cells/<cell>/
    int CELL = 0;
    // <root>/cells/<cell>/nodes/<node>/servers/<server>/
    int SERVER = 4;

    Resource getResource(int scope, String uri) throws IOException;
}
