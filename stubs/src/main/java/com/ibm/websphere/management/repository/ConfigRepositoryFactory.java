/* Stand-in for WebSphere's repository factory (com.ibm.websphere.management.repository.ConfigRepositoryFactory):
 * the process's configuration repository, the directory tree that the setting was.repository.root names
 * (cells/<cell>/..., laid out as WebSphere's); null when the setting is absent. */
package com.ibm.websphere.management.repository;

import com.ibm.websphere.management.exception.RepositoryException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Backs the repository with the directory that was.repository.root names, and returns null when
 * that setting is absent, unlike WebSphere, which gives the running process's own configuration
 * repository without any such setting.
 */
public class ConfigRepositoryFactory {
    public static ConfigRepository getConfigRepository() {
        String root = System.getProperty("was.repository.root");
        return root == null ? null : new DirectoryRepository(new File(root));
    }

    private static class DirectoryRepository implements ConfigRepository {
        private final File root;

        DirectoryRepository(File root) {
            this.root = root;
        }

        public DocumentContentSource extract(String uri) throws RepositoryException {
            File file = new File(root, uri);
            if (!file.isFile()) return null;
            final byte[] content;
            try {
                content = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                throw new RepositoryException("cannot read " + uri, e);
            }
            return new DocumentContentSource() {
                public InputStream getSource() {
                    return new ByteArrayInputStream(content);
                }
            };
        }

        public String[] listResourceNames(String parentUri, int type, int depth) {
            List<String> names = new ArrayList<String>();
            list(parentUri.endsWith("/") ? parentUri.substring(0, parentUri.length() - 1) : parentUri, type, depth, names);
            return names.toArray(new String[names.size()]);
        }

        private void list(String parentUri, int type, int depth, List<String> names) {
            String[] children = new File(root, parentUri).list();
            if (children == null || depth < 1) return;
            Arrays.sort(children);
            for (String child : children) {
                String uri = parentUri + "/" + child;
                boolean folder = new File(root, uri).isDirectory();
                if ((type & (folder ? 2 : 1)) != 0) names.add(uri);
                if (folder) list(uri, type, depth - 1, names);
            }
        }
    }
}
