/* Stand-in for WebSphere's admin command framework (com.ibm.websphere.management.cmdframework): no command of that
 * name. */
package com.ibm.websphere.management.cmdframework;

public class CommandNotFoundException extends Exception {
    public CommandNotFoundException(String name) {
        super("no admin command named '" + name + "'");
    }
}
