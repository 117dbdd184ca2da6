/* Stand-in for WebSphere's admin command manager (com.ibm.websphere.management.cmdframework.CommandMgr): creates the
 * admin commands this host has, by name - XD's setMaintenanceMode and unsetMaintenanceMode
 * (com.ibm.ws.xd.middlewareserver.commands.MaintenanceModeCommand). Each call gives a new command. */
package com.ibm.websphere.management.cmdframework;

import com.ibm.ws.xd.middlewareserver.commands.MaintenanceModeCommand;

public class CommandMgr {
    private static final CommandMgr commandMgr = new CommandMgr();

    public static CommandMgr getCommandMgr() {
        return commandMgr;
    }

    public AdminCommand createCommand(String name) throws CommandNotFoundException {
        if ("setMaintenanceMode".equals(name)) return new MaintenanceModeCommand(true);
        if ("unsetMaintenanceMode".equals(name)) return new MaintenanceModeCommand(false);
        throw new CommandNotFoundException(name);
    }
}
