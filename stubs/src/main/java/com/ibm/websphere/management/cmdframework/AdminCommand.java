/* Stand-in for WebSphere's admin command (com.ibm.websphere.management.cmdframework.AdminCommand): a named command
 * with a target object and named parameters (only those the command declares), run in a config session by
 * execute(); what happened - done, or the exception that stopped it - is in getCommandResult(). A subclass does
 * the work in run(). */
package com.ibm.websphere.management.cmdframework;

import com.ibm.websphere.management.Session;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AdminCommand {
    private final String name;
    private final List<String> parameterNames;
    private final Map<String, Object> parameters = new HashMap<String, Object>();
    private Object targetObject;
    private Session session;
    private CommandResult result;

    protected AdminCommand(String name, String... parameterNames) {
        this.name = name;
        this.parameterNames = Arrays.asList(parameterNames);
    }

    public String getName() {
        return name;
    }

    public void setConfigSession(Session session) {
        this.session = session;
    }

    public void setTargetObject(Object targetObject) {
        this.targetObject = targetObject;
    }

    public void setParameter(String parameterName, Object value) {
        if (!parameterNames.contains(parameterName))
            throw new IllegalArgumentException(name + " has no parameter '" + parameterName + "' (it has " + parameterNames + ")");
        parameters.put(parameterName, value);
    }

    public void execute() {
        try {
            if (session != null && session.isDiscarded())
                throw new IllegalStateException("config session " + session + " was discarded");
            run();
            result = new CommandResult(null);
        } catch (Exception e) {
            result = new CommandResult(e);
        }
    }

    // null until executed
    public CommandResult getCommandResult() {
        return result;
    }

    protected Object getTargetObject() {
        return targetObject;
    }

    // null when not set
    protected Object getParameter(String parameterName) {
        return parameters.get(parameterName);
    }

    protected abstract void run() throws Exception;

    public String toString() {
        return name + " target=" + targetObject + " " + parameters;
    }
}
