/* Stand-in for WebSphere's component life-cycle exception com.ibm.ws.exception.ConfigurationWarning. */
package com.ibm.ws.exception;

public class ConfigurationWarning extends Exception {
    public ConfigurationWarning() {
    }

    public ConfigurationWarning(String message) {
        super(message);
    }
}
