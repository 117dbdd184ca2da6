/* Stand-in for WebSphere's MBean factory (com.ibm.websphere.management.MBeanFactory): activateMBean registers a
 * collaborator in the process's platform MBean server as WebSphere:type=<type>,name=<id> (plus cell, node and
 * process where the identity is set), exposing as operations the public methods its class declares below
 * RuntimeCollaborator. The descriptor (WebSphere's MBean XML) is not read. */
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanFactory {
    public ObjectName activateMBean(String type, RuntimeCollaborator collaborator, String id, String descriptor)
            throws JMException {
        Hashtable<String, String> keys = new Hashtable<String, String>();
        keys.put("type", type);
        keys.put("name", id);
        AdminService as = AdminServiceFactory.getAdminService();
        if (as.getCellName() != null) keys.put("cell", as.getCellName());
        if (as.getNodeName() != null) keys.put("node", as.getNodeName());
        if (as.getProcessName() != null) keys.put("process", as.getProcessName());
        ObjectName name = new ObjectName("WebSphere", keys);
        return getMBeanServer().registerMBean(new Operations(collaborator, type), name).getObjectName();
    }

    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    // the collaborator's public methods as MBean operations
    private static class Operations implements DynamicMBean {
        private final Object target;
        private final List<Method> methods = new ArrayList<Method>();
        private final MBeanInfo info;

        Operations(Object target, String type) {
            this.target = target;
            List<MBeanOperationInfo> ops = new ArrayList<MBeanOperationInfo>();
            for (Class<?> c = target.getClass(); c != RuntimeCollaborator.class && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()) || m.isSynthetic()) continue;
                    if (find(m.getName(), signature(m)) != null) continue; // overridden in a subclass
                    m.setAccessible(true);
                    methods.add(m);
                    MBeanParameterInfo[] params = new MBeanParameterInfo[m.getParameterCount()];
                    for (int i = 0; i < params.length; i++) {
                        params[i] = new MBeanParameterInfo("p" + i, m.getParameterTypes()[i].getName(), "");
                    }
                    ops.add(new MBeanOperationInfo(m.getName(), m.getName(), params, m.getReturnType().getName(),
                            MBeanOperationInfo.UNKNOWN));
                }
            }
            info = new MBeanInfo(target.getClass().getName(), type, null, null,
                    ops.toArray(new MBeanOperationInfo[ops.size()]), null);
        }

        private static String[] signature(Method m) {
            Class<?>[] types = m.getParameterTypes();
            String[] sig = new String[types.length];
            for (int i = 0; i < types.length; i++) sig[i] = types[i].getName();
            return sig;
        }

        private Method find(String name, String[] sig) {
            if (sig == null) sig = new String[0];
            for (Method m : methods) {
                if (m.getName().equals(name) && java.util.Arrays.equals(signature(m), sig)) return m;
            }
            return null;
        }

        public Object invoke(String name, Object[] params, String[] sig) throws MBeanException, ReflectionException {
            Method m = find(name, sig);
            if (m == null) throw new ReflectionException(new NoSuchMethodException(name), "no operation " + name);
            try {
                return m.invoke(target, params == null ? new Object[0] : params);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw new MBeanException(cause instanceof Exception ? (Exception) cause : e, name + " failed");
            } catch (IllegalAccessException e) {
                throw new ReflectionException(e);
            }
        }

        public MBeanInfo getMBeanInfo() {
            return info;
        }

        public Object getAttribute(String attribute) throws AttributeNotFoundException {
            throw new AttributeNotFoundException(attribute);
        }

        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            throw new AttributeNotFoundException(attribute.getName());
        }

        public AttributeList getAttributes(String[] attributes) {
            return new AttributeList();
        }

        public AttributeList setAttributes(AttributeList attributes) {
            return new AttributeList();
        }
    }
}
