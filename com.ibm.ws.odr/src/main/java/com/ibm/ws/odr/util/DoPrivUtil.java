package com.ibm.ws.odr.util;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.ssl.JSSEHelper;
import com.ibm.websphere.ssl.SSLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * This is a generic DoPrivUtil utility class.
 * It runs common operations as a PrivilegedExceptionAction.
 * <p>
 * Please note, maintain this list in alphabetical order:
 * createThread
 * exists
 * getInputStream
 * getLocalCellName
 * getLocalNodeName
 * getLocalServerName
 * getOutputStream
 * getResourceAsStream
 * getSSLContext
 * getSSLProperties
 * mkdir
 * mkdirs
 */
public class DoPrivUtil {
    /**
     * Property name for an <b>alias name containing SSL properties</b>
     */
    public static final String SSLPROPS_ALIAS = "com.ibm.ssl.alias";
    /**
     * Each instance serves one call. The constructor used sets only the fields that call needs and
     * leaves the rest null.
     */
    private final File file;
    private final Runnable runnable;
    //we are using name for either a resource or filename
    private final String name;

    /**
     * See {@link File#exists()}.
     */
    public static boolean exists(File file) {
        // A fresh instance lets the anonymous action read the file through a final field.
        return new DoPrivUtil(file).exists();
    }

    /**
     * See {@link File#mkdir()}.
     */
    public static boolean mkdir(File file) {
        return new DoPrivUtil(file).mkdir();
    }

    /**
     * See {@link File#mkdirs()}.
     */
    public static boolean mkdirs(File file) {
        return new DoPrivUtil(file).mkdirs();
    }

    /**
     * See {@link Class#getResourceAsStream(String)}.
     */
    public static InputStream getResourceAsStream(String name) {
        return new DoPrivUtil(name).getResourceAsStream();
    }

    /**
     * See {@link FileInputStream#FileInputStream(String)}.
     */
    public static FileInputStream getInputStream(String name) throws FileNotFoundException {
        return new DoPrivUtil(name).getInputStream();
    }

    /**
     * See {@link FileInputStream#FileInputStream(File)}.
     */
    public static FileInputStream getInputStream(File file) throws FileNotFoundException {
        return new DoPrivUtil(file).getInputStream();
    }

    /**
     * See {@link FileOutputStream#FileOutputStream(String)}.
     */
    public static FileOutputStream getOutputStream(String name) throws FileNotFoundException {
        return new DoPrivUtil(name).getOutputStream();
    }

    /**
     * See {@link FileOutputStream#FileOutputStream(File)}.
     */
    public static FileOutputStream getOutputStream(File file) throws FileNotFoundException {
        return new DoPrivUtil(file).getOutputStream();
    }

    /**
     * See {@link Thread#Thread(Runnable, String)}
     */
    public static Thread createThread(Runnable runnable, String name) {
        return new DoPrivUtil(runnable, name).createThread();
    }

    /**
     * Get the LOCAL cell nane
     */
    public static String getMyCellName() {
        return new DoPrivUtil().getLocalCellName();
    }

    /**
     * Get the LOCAL node name
     */
    public static String getMyNodeName() {
        return new DoPrivUtil().getLocalNodeName();
    }

    /**
     * Get the LOCAL server name
     */
    public static String getMyServerName() {
        return new DoPrivUtil().getLocalServerName();
    }

    /**
     * Return SSL properties for the <b>SSL Properties ALIAS</b>, direction
     * is <b>outbound</b>.<br>Property: {@link #SSLPROPS_ALIAS}
     * @return SSL security <b>Properties</b>
     * @throws RuntimeException if invalid properties, class not found, access
     * issue or any other security exception occurs.
     */
    public static Properties getSSLProperties() {
        return new DoPrivUtil().fetchSSLProperties();
    }

    /**
     * Return the <b>SSL Context</b>, direction
     * is <b>outbound</b>.<br>
     * @return the <b>SSL Context</b>
     * @throws RuntimeException if invalid properties, class not found, access
     * issue or any other security exception occurs.
     */
    public static SSLContext getSSLContext() {
        return new DoPrivUtil().fetchSSLContext();
    }

    /**
     * Used by the admin-service and SSL lookups, which need no file, runnable or name.
     */
    private DoPrivUtil() {
        this.file = null;
        this.runnable = null;
        this.name = null;
    }

    private DoPrivUtil(File file) {
        this.file = file;
        this.runnable = null;
        this.name = null;
    }

    private DoPrivUtil(String name) {
        this.file = null;
        this.runnable = null;
        this.name = name;
    }

    /**
     * Here name is the thread name, not a file or resource name.
     */
    private DoPrivUtil(Runnable runnable, String name) {
        this.file = null;
        this.runnable = runnable;
        this.name = name;
    }

    // ------------------------------------------------------------------
    // doPrivileged() wrapper methods.
    // Note, for the PrivilegedExceptionAction, we must handle,
    // or declare willingness to handle the more general Exception class.
    // For the stream methods a FileNotFoundException is the only checked
    // exception we might generate, so we convert that back to its true form.
    // ------------------------------------------------------------------
    // ---------------------
    // exists
    private boolean exists() {
        Boolean result = null;
        try {
            // PrivilegedExceptionAction returns Object, so the Boolean is cast back before it is
            // unboxed.
            result = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() {
                    if (file.exists()) {
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }
                }
            });
        } catch (PrivilegedActionException ex) {
        }
        return result;
    }

    // ---------------------
    // mkdir
    private boolean mkdir() {
        Boolean result = null;
        try {
            result = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() {
                    if (file.mkdir()) {
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }
                }
            });
        } catch (PrivilegedActionException ex) {
        }
        return result;
    }

    // ---------------------
    // mkdirs
    private boolean mkdirs() {
        Boolean result = null;
        try {
            result = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() {
                    if (file.mkdirs()) {
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }
                }
            });
        } catch (PrivilegedActionException ex) {
        }
        return result;
    }

    // ---------------------
    // getResourceAsStream
    private InputStream getResourceAsStream() {
        InputStream stream = null;
        try {
            stream = (InputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() {
                    // getClass() here is the anonymous action class in this package. A relative
                    // name therefore resolves against com/ibm/ws/odr/util, and a leading "/"
                    // resolves from the class loader root. A missing resource yields null.
                    return getClass().getResourceAsStream(name);
                }
            });
        } catch (PrivilegedActionException ex) {
        }
        return stream;
    }

    // ---------------------
    // getInputStream
    private FileInputStream getInputStream() throws FileNotFoundException {
        FileInputStream inStream = null;
        try {
            inStream = (FileInputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws FileNotFoundException {
                    // The String overloads leave file null, so this choice selects between the
                    // File and String constructors.
                    if (file != null) {
                        return new FileInputStream(file);
                    } else {
                        return new FileInputStream(name);
                    }
                }
            });
        } catch (PrivilegedActionException ex) {
            // FileNotFoundException is the only checked exception the action can throw, so the
            // cast restores it for callers.
            throw (FileNotFoundException) ex.getException();
        }
        return inStream;
    }

    // ---------------------
    // getOutputStream
    private FileOutputStream getOutputStream() throws FileNotFoundException {
        FileOutputStream outStream = null;
        try {
            outStream = (FileOutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws FileNotFoundException {
                    if (file != null) {
                        // FileOutputStream(File) truncates an existing file rather than appending
                        // to it.
                        return new FileOutputStream(file);
                    } else {
                        return new FileOutputStream(name);
                    }
                }
            });
        } catch (PrivilegedActionException ex) {
            throw (FileNotFoundException) ex.getException();
        }
        return outStream;
    }

    // ---------------------
    // createThread
    private Thread createThread() {
        Thread thread = null;
        try {
            thread = (Thread) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() {
                    // The thread is created inside the privileged block but not started; the
                    // caller must start it.
                    return new Thread(runnable, name);
                }
            });
        } catch (PrivilegedActionException ex) {
            //This is an unlikely exception, convert it to RuntimeException
            throw new RuntimeException(ex);
        }
        return thread;
    }

    // ---------------------
    // getLocalCellName
    /**
     * Get the LOCAL cell nane
     */
    private String getLocalCellName() {
        String cellName = null;
        try {
            cellName = (String) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() {
                    // The admin service is looked up on every call; nothing is cached.
                    AdminService as = AdminServiceFactory.getAdminService();
                    return as.getCellName();
                }
            });
        } catch (PrivilegedActionException ex) {
            //This is an unlikely exception, convert it to RuntimeException
            throw new RuntimeException(ex);
        }
        return cellName;
    }

    // ---------------------
    // getLocalNodeName
    /**
     * Get the LOCAL node name
     */
    private String getLocalNodeName() {
        String nodeName = null;
        try {
            nodeName = (String) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() {
                    AdminService as = AdminServiceFactory.getAdminService();
                    return as.getNodeName();
                }
            });
        } catch (PrivilegedActionException ex) {
            //This is an unlikely exception, convert it to RuntimeException
            throw new RuntimeException(ex);
        }
        return nodeName;
    }

    // ---------------------
    // getLocalServerName
    /**
     * Get the LOCAL server name
     */
    private String getLocalServerName() {
        String serverName = null;
        try {
            serverName = (String) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() {
                    AdminService as = AdminServiceFactory.getAdminService();
                    // The process name is what this class reports as the server name.
                    return as.getProcessName();
                }
            });
        } catch (PrivilegedActionException ex) {
            //This is an unlikely exception, convert it to RuntimeException
            throw new RuntimeException(ex);
        }
        return serverName;
    }

    // ---------------------
    // getSSLContext
    /**
     * Return the <b>SSL Context</b>, direction
     * is <b>outbound</b>.<br>
     * @return the <b>SSL Context</b>
     * @throws RuntimeException if invalid properties, class not found, access
     * issue or any other security exception occurs.
     */
    private SSLContext fetchSSLContext() {
        SSLContext sslContext = null;
        try {
            // Any failure, including an SSLException from the helper, reaches the caller as a
            // RuntimeException wrapping the original exception.
            sslContext = (SSLContext) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws SSLException {
                    final String direction = "outbound";
                    SSLContext sslContext = null;

                    // Connection info used to select the SSL configuration
                    Map context = new HashMap();
                    if (direction.equals("inbound")) {
                        context.put("com.ibm.ssl.direction", direction);
                    } else {
                        // Fill in context values for outbound SSL socket factory request
                        context.put("com.ibm.ssl.direction", direction);
                        // The outbound selection context carries the local node name as the remote
                        // host, no port, and the endpoint name "HTTP". getLocalNodeName runs its
                        // own nested privileged block.
                        context.put("com.ibm.ssl.remoteHost", getLocalNodeName());
                        context.put("com.ibm.ssl.remotePort", null);
                        context.put("com.ibm.ssl.endPointName", "HTTP");
                    }
                    // The alias passed is the SSLPROPS_ALIAS constant itself, together with the
                    // context built above.
                    sslContext = JSSEHelper.getInstance().getSSLContext(SSLPROPS_ALIAS, context, null);
                    return sslContext;
                }
            });
        } catch (Exception ex) {
            //This is an unlikely exception, convert it to RuntimeException
            throw new RuntimeException(ex);
        }
        return sslContext;
    }

    // ---------------------
    // getSSLProperties
    /**
     * Return SSL properties for the <b>SSL Properties ALIAS</b>, direction
     * is <b>outbound</b>.<br>Property: {@link #SSLPROPS_ALIAS}
     * @return SSL security <b>Properties</b>
     * @throws RuntimeException if invalid properties, class not found, access
     * issue or any other security exception occurs.
     */
    private Properties fetchSSLProperties() {
        Properties sslProperties = null;
        //get the SSL properties for this ALIAS
        try {
            // This builds the same selection context as fetchSSLContext, so both calls resolve the
            // same SSL configuration. Keep the two in step.
            sslProperties = (Properties) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws SSLException {
                    final String direction = "outbound";
                    Properties sslProperties = null;

                    Map context = new HashMap();
                    if (direction.equals("inbound")) {
                        context.put("com.ibm.ssl.direction", direction);
                    } else {
                        // Fill in context values for outbound SSL socket factory request
                        context.put("com.ibm.ssl.direction", direction);
                        context.put("com.ibm.ssl.remoteHost", getLocalNodeName());
                        context.put("com.ibm.ssl.remotePort", null);
                        context.put("com.ibm.ssl.endPointName", "HTTP");
                    }
                    // The properties come from the same alias and context as the SSLContext, and
                    // failures are wrapped the same way.
                    sslProperties = JSSEHelper.getInstance().getProperties(DoPrivUtil.SSLPROPS_ALIAS, context, null);
                    return sslProperties;
                }
            });
        } catch (Exception ex) {
            //This is an unlikely exception, convert it to RuntimeException
            throw new RuntimeException(ex);
        }
        return sslProperties;
    }
}
