/* Stand-in for WebSphere's component life-cycle exception com.ibm.ws.exception.ComponentDisabledException. */
package com.ibm.ws.exception;

public class ComponentDisabledException extends Exception {
    public ComponentDisabledException() {
    }

    public ComponentDisabledException(String message) {
        super(message);
    }
}
