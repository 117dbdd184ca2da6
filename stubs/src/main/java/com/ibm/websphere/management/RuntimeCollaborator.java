/* Stand-in for WebSphere's MBean implementation base (com.ibm.websphere.management.RuntimeCollaborator): the class
 * a component's MBean extends; MBeanFactory.activateMBean exposes its public operations. */
package com.ibm.websphere.management;

public class RuntimeCollaborator {
}
