/*
 * Exposes one runtime admin operation registered as ODRDebug: activate registers a fresh instance
 * with the META-INF/OdrDebugMBean.xml descriptor, and setHttpDebug forwards its three arguments to
 * the HTTP debug response filter.
 */
package com.ibm.ws.odr.mbean;

import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.RuntimeCollaborator;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.xd.dwlm.client.filter.HttpDebugResponseFilter;

public class OdrDebugMBean extends RuntimeCollaborator
{
    protected static final TraceComponent tc = TrUtil.register(OdrDebugMBean.class);
    
    public static void activate() throws Exception
    {
        OdrDebugMBean mbean = new OdrDebugMBean();
        AdminServiceFactory.getMBeanFactory().activateMBean("ODRDebug", mbean, "ODRDebug", "META-INF/OdrDebugMBean.xml");
    }
    
    private OdrDebugMBean() throws Exception
    {
    }

    public void setHttpDebug(int channelHash, String description, int status) throws Exception
    {
        try
        {
            HttpDebugResponseFilter.setDebug(channelHash, description, status);
        }
        catch (Exception e)
        {
            // Failures never reach the admin caller; the stack trace is printed only while debug
            // trace is on, and otherwise the error is dropped.
            if (tc.isDebugEnabled()) e.printStackTrace();
        }
    }
}
