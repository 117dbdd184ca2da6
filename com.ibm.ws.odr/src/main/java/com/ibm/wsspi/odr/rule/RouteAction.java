package com.ibm.wsspi.odr.rule;

import com.ibm.wsspi.http.channel.values.StatusCodes;

/**
 * What a routing rule decided for a request: permit to clusters, reject, redirect or a local resource.
 */
public interface RouteAction {

    int getType();

    StatusCodes getStatusCode();

    String getRedirectURL();

    String getLocalResourcePath();

    boolean isSticky();

    boolean isMaintMode();

    String[] getClusterSpecs();

    String getMCRPString();

    /**
     * Held as Object and settable, so an HTTP form of the action can be attached after the
     * decision.
     */
    Object getHttpAction();

    void setHttpAction(Object httpAction);
}
