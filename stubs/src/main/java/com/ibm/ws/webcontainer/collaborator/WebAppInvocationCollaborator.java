/* Stand-in for the web container's invocation collaborator (com.ibm.ws.webcontainer.collaborator): told of each web
 * request before the web application runs it. */
package com.ibm.ws.webcontainer.collaborator;

import javax.servlet.http.HttpServletRequest;

public interface WebAppInvocationCollaborator {
    void preInvoke(HttpServletRequest request);
}
