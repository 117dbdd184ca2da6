/*
 * Pools per-request HTTP service context wrappers. obtain first returns a wrapper already attached
 * to the proxy service context under proxyServiceContextKey. Failing that, it takes one from a
 * shared static list or builds a new one, then binds and attaches it, so later calls for the same
 * request get the same object. release resets the wrapper and puts it back on the list for reuse.
 */
package com.ibm.ws.odr.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;

import java.util.ArrayList;

public class XdHttpServiceContextImpl extends XdServiceContextImpl
{
    private static final TraceComponent tc = TrUtil.register(XdHttpServiceContextImpl.class);

    /**
     * Shared by all threads as a stack of released wrappers; every access is made under its own
     * lock, and it keeps every released wrapper with no cap.
     */
    private static final ArrayList cacheList = new ArrayList();

    public XdHttpServiceContextImpl()
    {
        super(null);
    }

    public static XdHttpServiceContextImpl obtain(HttpProxyServiceContext proxyServiceContext)
    {
        // see if this object is cached on the service context
        XdHttpServiceContextImpl xdServiceContext = (XdHttpServiceContextImpl)proxyServiceContext
                .getAttribute(proxyServiceContextKey);

        if (xdServiceContext != null) return xdServiceContext;

        // attempt to get one from the cache
        synchronized (cacheList)
        {
            int size = cacheList.size();
            if (size > 0)
            {
                // Takes the last element, so the most recently released wrapper is reused first
                // and removal shifts nothing.
                xdServiceContext = (XdHttpServiceContextImpl)cacheList.remove(size - 1);
            }
        }

        // if there are no objects in the cache, create one
        if (xdServiceContext == null)
        {
            if (tc.isDebugEnabled()) Tr.debug(tc, "new XdHttpServiceContextImpl for " + proxyServiceContext);
            xdServiceContext = new XdHttpServiceContextImpl();
        }
        else
        {
            if (tc.isDebugEnabled()) Tr.debug(tc, "cached XdSipServiceContextImpl for " + proxyServiceContext);
        }

        // cache the object on the service context
        xdServiceContext.setProxyServiceContext(proxyServiceContext);
        // Attaching it here is what lets the early return above find it on later calls for the
        // same request.
        proxyServiceContext.setAttribute(proxyServiceContextKey, xdServiceContext);

        return xdServiceContext;
    }

    public void release()
    {
        if (tc.isDebugEnabled()) Tr.debug(tc, "released XdSipServiceContextImpl for " + getProxyServiceContext());

        // The reset happens before the wrapper is listed, so no other thread can take it while it
        // still holds this request's state.
        resetObject();

        synchronized (cacheList)
        {
            cacheList.add(this);
        }
    }

    public Language getClassificationLanguage()
    {
        return null;
    }
}
