/* Stand-in for WebSphere's admin service factory (com.ibm.websphere.management.AdminServiceFactory): the process's
 * one AdminService and MBeanFactory. */
package com.ibm.websphere.management;

public class AdminServiceFactory {
    private static final AdminService adminService = new AdminService();
    private static final MBeanFactory mbeanFactory = new MBeanFactory();

    public static AdminService getAdminService() {
        return adminService;
    }

    public static MBeanFactory getMBeanFactory() {
        return mbeanFactory;
    }
}
