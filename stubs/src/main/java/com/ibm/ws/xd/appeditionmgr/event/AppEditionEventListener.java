/* Stand-in for XD's application edition event listener (com.ibm.ws.xd.appeditionmgr.event.AppEditionEventListener). */
package com.ibm.ws.xd.appeditionmgr.event;

import java.util.EventListener;

public interface AppEditionEventListener extends EventListener {
    void handleEvent(AppEditionEvent event);
}
