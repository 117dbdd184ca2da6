/* Stand-in for XD's application edition event (com.ibm.ws.xd.appeditionmgr.event.AppEditionEvent): what happened
 * (its type, e.g. SIPServerQuiescer.SERVER_QUIESCED) and who says so (the source). */
package com.ibm.ws.xd.appeditionmgr.event;

import java.util.EventObject;

public class AppEditionEvent extends EventObject {
    private final String type;

    public AppEditionEvent(Object source, String type) {
        super(source);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String toString() {
        return type + " from " + getSource();
    }
}
