/* Stand-in for WebSphere's runtime component base (com.ibm.wsspi.runtime.component.WsComponentImpl): the life cycle
 * the runtime drives, initialize, start, stop, destroy; a component overrides what it needs. */
package com.ibm.wsspi.runtime.component;

import com.ibm.ws.exception.ComponentDisabledException;
import com.ibm.ws.exception.ConfigurationError;
import com.ibm.ws.exception.ConfigurationWarning;

public class WsComponentImpl {
    public void initialize(Object config) throws ConfigurationWarning, ConfigurationError, ComponentDisabledException {
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }
}
