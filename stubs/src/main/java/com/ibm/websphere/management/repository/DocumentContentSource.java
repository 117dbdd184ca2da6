/* Stand-in for WebSphere's repository document (com.ibm.websphere.management.repository.DocumentContentSource):
 * the content of one document extracted from a ConfigRepository. */
package com.ibm.websphere.management.repository;

import java.io.IOException;
import java.io.InputStream;

public interface DocumentContentSource {
    InputStream getSource() throws IOException;
}
