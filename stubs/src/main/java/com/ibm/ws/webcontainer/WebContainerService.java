/* Stand-in for WebSphere's web container service (com.ibm.ws.webcontainer.WebContainerService): keeps the invocation
 * collaborators components add and calls them for each request before the servlet runs. The server start-up
 * (ServerRuntime) registers it for an application server. */
package com.ibm.ws.webcontainer;

import com.ibm.ws.webcontainer.collaborator.WebAppInvocationCollaborator;
import com.ibm.wsspi.http.channel.HttpRequestMessage;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class WebContainerService {
    private final List<WebAppInvocationCollaborator> collaborators = new CopyOnWriteArrayList<WebAppInvocationCollaborator>();

    public void addWebAppCollaborator(WebAppInvocationCollaborator collaborator) {
        collaborators.add(collaborator);
    }

    // the web container's side: a request reaches a web application
    public void invoke(HttpServletRequest request, Runnable servlet) {
        for (WebAppInvocationCollaborator c : collaborators) c.preInvoke(request);
        servlet.run();
    }

    // a request read from its text (request line and headers); its requested session id is its JSESSIONID cookie's
    public void invoke(String head, Runnable servlet) {
        final HttpRequestMessage message = new HttpRequestMessage(head, "http");
        final Cookie session = message.getCookie("JSESSIONID");
        invoke((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
            (proxy, m, args) -> {
                if (m.getName().equals("getRequestedSessionId")) return session == null ? null : session.getValue();
                if (m.getName().equals("getRequestURI")) return message.getRequestURI();
                if (m.getName().equals("getMethod")) return message.getMethod();
                throw new UnsupportedOperationException(m.getName());
            }), servlet);
    }
}
