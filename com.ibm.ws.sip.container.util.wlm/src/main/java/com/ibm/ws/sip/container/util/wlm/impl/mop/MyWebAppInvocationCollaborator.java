package com.ibm.ws.sip.container.util.wlm.impl.mop;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.webcontainer.collaborator.WebAppInvocationCollaborator;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells the rate-publishing memory overload controller (MOC5, else MOC6) of the HTTP work this
 * server gets by load balancing: a web request without a requested session, which no session
 * affinity bound to this server.
 */
public class MyWebAppInvocationCollaborator implements WebAppInvocationCollaborator {

    private static final TraceComponent tc = Tr.register(MyWebAppInvocationCollaborator.class, "ARFM",
            "com.ibm.ws.sip.container.util.wlm.nls.Messages");

    public void preInvoke(HttpServletRequest request) {
        // A request naming a session may have reached this server by affinity, so it is not
        // counted.
        if (request.getRequestedSessionId() != null)
            return;
        MOC5 moc5 = MOC5.getInstance();
        MOC6 moc6 = MOC6.getInstance();
        // MOC5 wins when both exist, so the request is counted at most once. With neither present,
        // it is only traced.
        if (moc5 != null)
            moc5.receivedLoadBalancedWork("HTTP");
        else if (moc6 != null)
            moc6.receivedLoadBalancedWork("HTTP");
        if (tc.isDebugEnabled())
            Tr.debug(tc, "load-balanced HTTP request " + request.getRequestURI());
    }
}
