/* Stand-in for XD's application edition helper (com.ibm.ws.xd.appeditionmgr.AppEditionHelper): ends an admin config
 * session once its commands are done; no command runs in it afterwards. Discarding a session twice (or none) is an
 * error unless ignoreErrors. */
package com.ibm.ws.xd.appeditionmgr;

import com.ibm.websphere.management.Session;

public class AppEditionHelper {
    public static void discardSession(Session session, boolean ignoreErrors) {
        if (session == null || session.isDiscarded()) {
            if (ignoreErrors) return;
            throw new IllegalStateException("no open config session to discard: " + session);
        }
        session.discard();
    }
}
