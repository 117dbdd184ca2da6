/* Stand-in for WebSphere's admin service factory (com.ibm.websphere.management.AdminServiceFactory): the process's
 * one AdminService. */
package com.ibm.websphere.management;

public class AdminServiceFactory {
    private static final AdminService adminService = new AdminService();

    public static AdminService getAdminService() {
        return adminService;
    }
}
