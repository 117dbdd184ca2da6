/* Stand-in for WebSphere's admin session (com.ibm.websphere.management.Session): the configuration session admin
 * commands run in, named by its id. Commands here act on the running cell (the ODC) at once, so the session only
 * says whether it is still open: once discarded (AppEditionHelper.discardSession) no command runs in it. Whether
 * sessions share a workspace is not modelled. */
package com.ibm.websphere.management;

public class Session {
    private final String id;
    private volatile boolean discarded = false;

    public Session(String id, boolean shareWorkspace) {
        this.id = id;
    }

    // ---- host side

    public void discard() {
        discarded = true;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    public String toString() {
        return id;
    }
}
