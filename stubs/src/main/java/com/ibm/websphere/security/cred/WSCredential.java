/* Stand-in for WebSphere's security credential (com.ibm.websphere.security.cred.WSCredential): the authenticated
 * user's security name, group ids and roles, as the host's security service issued them. */
package com.ibm.websphere.security.cred;

import java.util.List;

public interface WSCredential {
    String getSecurityName();

    List getGroupIds();

    List getRoles();
}
