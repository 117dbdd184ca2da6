/* Stand-in for WebSphere XD's DWLM client service context (com.ibm.ws.xd.dwlm.client.XDDWLMClientServiceContextImpl):
 * the DWLM client's state for one HTTP request - the proxy's HTTP context, the ODR's route and service actions for it,
 * the permitted cluster and the transaction class, the ODR's XD context, and what XDTargetSelectorImpl.selectTarget
 * decided: the target server and its end point, or an error status. Route and service actions are the ODR's
 * RouteAction and SlaAction, held untyped here. */
package com.ibm.ws.xd.dwlm.client;

import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;

public class XDDWLMClientServiceContextImpl {
    private final HttpProxyServiceContext httpProxyServiceContext;
    private Object routeAction = null;
    private Object slaAction = null;
    private ODCNode clusterNode = null;
    private ODCNode transactionClassNode = null;
    private Object xdServiceContext = null;
    private XDTargetServerImpl targetServer = null;
    private CFEndPoint targetEndPoint = null;
    private StatusCodes statusCode = null;

    public XDDWLMClientServiceContextImpl(HttpProxyServiceContext httpProxyServiceContext) {
        this.httpProxyServiceContext = httpProxyServiceContext;
    }

    public HttpProxyServiceContext getHttpProxyServiceContext() {
        return httpProxyServiceContext;
    }

    public Object getRouteAction() {
        return routeAction;
    }

    public void setRouteAction(Object routeAction) {
        this.routeAction = routeAction;
    }

    public Object getSlaAction() {
        return slaAction;
    }

    public void setSlaAction(Object slaAction) {
        this.slaAction = slaAction;
    }

    public ODCNode getClusterNode() {
        return clusterNode;
    }

    void setClusterNode(ODCNode clusterNode) {
        this.clusterNode = clusterNode;
    }

    public ODCNode getTransactionClassNode() {
        return transactionClassNode;
    }

    void setTransactionClassNode(ODCNode transactionClassNode) {
        this.transactionClassNode = transactionClassNode;
    }

    // the ODR's XdServiceContext of the request, once selectTarget ran
    public Object getXdServiceContext() {
        return xdServiceContext;
    }

    void setXdServiceContext(Object xdServiceContext) {
        this.xdServiceContext = xdServiceContext;
    }

    public XDTargetServerImpl getTargetServer() {
        return targetServer;
    }

    public CFEndPoint getTargetEndPoint() {
        return targetEndPoint;
    }

    void setTarget(XDTargetServerImpl server, CFEndPoint endPoint) {
        this.targetServer = server;
        this.targetEndPoint = endPoint;
    }

    // the status to answer with when no server could be chosen for a permit, else null
    public StatusCodes getStatusCode() {
        return statusCode;
    }

    void setStatusCode(StatusCodes statusCode) {
        this.statusCode = statusCode;
    }

    public String toString() {
        return "XDDWLMClientServiceContext[route=" + routeAction + ",sla=" + slaAction + ",cluster=" + clusterNode
            + ",target=" + targetServer + "]";
    }
}
