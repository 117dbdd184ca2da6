/* Stand-in for WebSphere's MBean factory (com.ibm.websphere.management.MBeanFactory): activateMBean registers a
 * collaborator in the process's platform MBean server as WebSphere:type=<type>,name=<id> (plus cell, node and
 * process where the identity is set), exposing as operations just those its descriptor names: a class path resource
 * <MBean type=".."><operation name=".." type=".."><parameter name=".." type=".."/>..</operation>..</MBean>.
 * Activation fails when the descriptor is missing or names a method the collaborator does not have. */
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.io.InputStream;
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
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
        return getMBeanServer().registerMBean(new Operations(collaborator, type, descriptor), name).getObjectName();
    }

    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    // the collaborator's public methods as MBean operations
    private static class Operations implements DynamicMBean {
        private final Object target;
        private final List<Method> methods = new ArrayList<Method>();
        private final MBeanInfo info;

        Operations(Object target, String type, String descriptor) throws JMException {
            this.target = target;
            List<MBeanOperationInfo> ops = new ArrayList<MBeanOperationInfo>();
            ClassLoader loader = target.getClass().getClassLoader();
            try (InputStream in = loader.getResourceAsStream(descriptor)) {
                if (in == null) throw new JMException("MBean descriptor " + descriptor + " not found");
                NodeList operations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement().getElementsByTagName("operation");
                for (int i = 0; i < operations.getLength(); i++) {
                    Element op = (Element) operations.item(i);
                    NodeList parameters = op.getElementsByTagName("parameter");
                    Class<?>[] types = new Class<?>[parameters.getLength()];
                    MBeanParameterInfo[] params = new MBeanParameterInfo[types.length];
                    for (int j = 0; j < types.length; j++) {
                        Element p = (Element) parameters.item(j);
                        types[j] = typeOf(p.getAttribute("type"), loader);
                        params[j] = new MBeanParameterInfo(p.getAttribute("name"), types[j].getName(), "");
                    }
                    Method m = target.getClass().getMethod(op.getAttribute("name"), types);
                    m.setAccessible(true);
                    methods.add(m);
                    ops.add(new MBeanOperationInfo(m.getName(), op.getAttribute("description"), params,
                            m.getReturnType().getName(), MBeanOperationInfo.UNKNOWN));
                }
            } catch (JMException e) {
                throw e;
            } catch (Exception e) {
                throw new JMException("MBean descriptor " + descriptor + ": " + e);
            }
            info = new MBeanInfo(target.getClass().getName(), type, null, null,
                    ops.toArray(new MBeanOperationInfo[ops.size()]), null);
        }

        // a parameter type: int (the only primitive the descriptors name) or a class
        private static Class<?> typeOf(String name, ClassLoader loader) throws ClassNotFoundException {
            return name.equals("int") ? int.class : Class.forName(name, false, loader);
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

        /**
         * Every attribute read fails in this stub, and any attribute elements in the descriptor
         * are never read, unlike WebSphere, whose MBeans expose the attributes their descriptors
         * declare.
         */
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
