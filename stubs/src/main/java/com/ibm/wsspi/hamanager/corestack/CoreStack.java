/* Stand-in for WebSphere's HA core stack (com.ibm.wsspi.hamanager.corestack.CoreStack): this process's membership in
 * the core group; its group manager joins groups as the member cell\node\server. The host registers the process's one
 * in WsServiceRegistry (identity from AdminService); a test may make more with other identities, which then share the
 * in-memory bus of GroupManager with it. */
package com.ibm.wsspi.hamanager.corestack;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.wsspi.hamanager.GroupManager;
import com.ibm.wsspi.hamanager.GroupMemberId;

public class CoreStack {
    private final GroupManager groupManager;

    public CoreStack() {
        AdminService admin = AdminServiceFactory.getAdminService();
        groupManager = new GroupManager(new GroupMemberId(admin.getCellName(), admin.getNodeName(),
            admin.getProcessName()));
    }

    public CoreStack(String cellName, String nodeName, String serverName) {
        groupManager = new GroupManager(new GroupMemberId(cellName, nodeName, serverName));
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }
}
