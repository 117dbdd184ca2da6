/* Stand-in for WebSphere's configuration repository (com.ibm.ws.runtime.service.RepositoryImpl), built by callers
 * through reflection: the directory tree under <root> laid out as WebSphere's (cells/<cell>/cell.xml,
 * cells/<cell>/nodes/<node>/servers/<server>/server.xml, cells/<cell>/clusters/<cluster>/..., ...), where <root> is
 * what the caller passes, the was.repository.root setting. Every getResource reads the document from disk again,
 * so a changed document is seen at once. The application type makes no difference here. */
package com.ibm.ws.runtime.service;

import com.ibm.websphere.resource.WASResourceSetImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class RepositoryImpl implements Repository {
    public static final String DEFAULT_APPLICATION_TYPE = "default";

    private final ConfigRoot configRoot;

    public RepositoryImpl(String applicationType, String root, String cell, String node, String server) {
        if (root == null) throw new IllegalArgumentException("no repository root");
        configRoot = new DirectoryRoot(new File(root, "cells"), cell, node, server);
    }

    public ConfigRoot getConfigRoot() {
        return configRoot;
    }

    private static class DirectoryRoot implements ConfigRoot {
        private final File cells;
        private final String cell, node, server;

        DirectoryRoot(File cells, String cell, String node, String server) {
            this.cells = cells;
            this.cell = cell;
            this.node = node;
            this.server = server;
        }

        public Resource getResource(int scope, String uri) throws IOException {
            File file = new File(directory(scope), uri);
            InputStream in = new FileInputStream(file); // FileNotFoundException when the document is missing
            try {
                Resource resource = new WASResourceSetImpl().createResource(URI.createFileURI(file.getPath()));
                resource.load(in, Collections.emptyMap());
                return resource;
            } finally {
                in.close();
            }
        }

        private File directory(int scope) {
            switch (scope) {
            case CELL:
                return cell == null ? cells : new File(cells, cell);
            case SERVER:
                if (cell == null || node == null || server == null)
                    throw new IllegalStateException("server scope needs cell, node and server: " + cell + "/" + node + "/" + server);
                return new File(cells, cell + "/nodes/" + node + "/servers/" + server);
            default:
                throw new IllegalArgumentException("unknown scope: " + scope);
            }
        }
    }
}
