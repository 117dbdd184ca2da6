/*
 * Admin bean registered as ODR that returns text dumps of the route manager's affinity and cluster
 * state. Each operation fills a fresh LogBuffer through the shared RouteMgr singleton and returns
 * its text. dumpAll writes the affinity dump before the cluster dump into a single buffer.
 */
package com.ibm.ws.odr.mbean;

import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.RuntimeCollaborator;
import com.ibm.ws.odr.route.RouteMgr;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.util.LogBuffer;

public class OdrMBean extends RuntimeCollaborator
{
    protected static final TraceComponent tc = TrUtil.register(OdrMBean.class);
    
    /**
     * Taken once when the bean is built, which activate does before registering it.
     */
    private final RouteMgr routeMgr = RouteMgr.getInstance();
    
    public static void activate() throws Exception
    {
        OdrMBean mbean = new OdrMBean();
        AdminServiceFactory.getMBeanFactory().activateMBean("ODR", mbean, "ODR", "META-INF/OdrMBean.xml");
    }
    
    private OdrMBean() throws Exception
    {
    }

    public String dumpAll() throws Exception
    {
        try
        {
            LogBuffer buffer = new LogBuffer();
            routeMgr.dumpAffinityInfo(buffer);
            routeMgr.dumpClusterInfo(buffer);
            return buffer.toString();
        }
        catch (Throwable t)
        {
            // Any Throwable, errors included, is printed to standard out and then wrapped in a
            // checked Exception, so the admin client gets a failure rather than partial text.
            t.printStackTrace(System.out);
            throw new Exception(t);
        }
    }

    public String dumpAffinityInfo() throws Exception
    {
        try
        {
            LogBuffer buffer = new LogBuffer();
            routeMgr.dumpAffinityInfo(buffer);
            return buffer.toString();
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.out);
            throw new Exception(t);
        }
    }

    public String dumpClusterInfo() throws Exception
    {
        try
        {
            LogBuffer buffer = new LogBuffer();
            routeMgr.dumpClusterInfo(buffer);
            return buffer.toString();
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.out);
            throw new Exception(t);
        }
    }
}
