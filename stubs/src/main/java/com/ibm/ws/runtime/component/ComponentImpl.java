/* Stand-in for WebSphere's internal runtime component base (com.ibm.ws.runtime.component.ComponentImpl). */
package com.ibm.ws.runtime.component;

import com.ibm.wsspi.runtime.component.WsComponentImpl;

public class ComponentImpl extends WsComponentImpl {
}
