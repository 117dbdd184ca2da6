/* Stand-in for WebSphere's web container service (com.ibm.ws.webcontainer.WebContainerService): keeps the invocation
 * collaborators components add and calls them for each request before the servlet runs. The host registers it with
 * WsServiceRegistry.addService(WebContainerService.class, ...). */
package com.ibm.ws.webcontainer;

import com.ibm.ws.webcontainer.collaborator.WebAppInvocationCollaborator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
}
