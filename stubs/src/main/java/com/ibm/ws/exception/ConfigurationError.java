/* Stand-in for WebSphere's component life-cycle exception com.ibm.ws.exception.ConfigurationError. */
package com.ibm.ws.exception;

public class ConfigurationError extends Exception {
    public ConfigurationError() {
    }

    public ConfigurationError(String message) {
        super(message);
    }
}
