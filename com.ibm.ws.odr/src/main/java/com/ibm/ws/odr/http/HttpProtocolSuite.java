/*
 * Describes HTTP as one protocol suite for the router: the super constructor receives the strings
 * "HTTP" and "WRR" plus the caller's index, and the getters return the web module node type from
 * the shared ODC helper and the HTTP classification language. createRequestMapper returns null.
 * Tracker lookups fetch a map factory once and delegate to the core filter operations, passing
 * this suite along.
 */
package com.ibm.ws.odr.http;

import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.classify.definitions.Protocols;
import com.ibm.ws.classify.filter.HttpRequestClassificationFilter;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.wsmm.proxy.HttpCoreFilterOps;
import com.ibm.wsmm.rqm.ServerConcurrencyTracker;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.util.WsMapFactory;

public class HttpProtocolSuite extends ProtocolSuite
{
    private static final TraceComponent tc = TrUtil.register(HttpProtocolSuite.class);
    
    private final XDODCHelper odc = OdrUtil.odc;
    /**
     * Filled on the first getServerConcurrencyTracker call and reused by every later call.
     */
    private WsMapFactory myWsMap;
    
    public HttpProtocolSuite(int index)
    {
        super("HTTP", "WRR", index);
    }

    public ODCNodeType getModuleNodeType()
    {
        return odc.webModule;
    }

    public Language getClassificationLanguage()
    {
        return Protocols.HTTP;
    }

    public RequestMapper createRequestMapper()
    {
        return null;
    }

    public ServerConcurrencyTracker getServerConcurrencyTracker(String host,
            String type, String objectNameAttribute, String concurrencyMetricType)
    {
        try
        {
            if (myWsMap == null)
                myWsMap = HttpRequestClassificationFilter.getMyWsMapFactory();
                
            return HttpCoreFilterOps.getInstance(myWsMap).getServerConcurrencyTracker(host, type, objectNameAttribute,
                    concurrencyMetricType, this);
        }
        catch (Exception e)
        {
            // Any failure from the factory or tracker lookup is wrapped, so callers only ever see
            // a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
