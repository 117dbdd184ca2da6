/* Stand-in for WebSphere's named end point (com.ibm.websphere.models.config.serverindex.NamedEndPoint):
 * <specialEndpoints endPointName="SOAP_CONNECTOR_ADDRESS"><endPoint host="..." port="..."/></specialEndpoints>. */
package com.ibm.websphere.models.config.serverindex;

import com.ibm.websphere.models.config.ipc.EndPoint;
import com.ibm.websphere.resource.ConfigObject;

public class NamedEndPoint extends ConfigObject {
    public String getEndPointName() {
        return getString("endPointName");
    }

    public EndPoint getEndPoint() {
        return (EndPoint) getSingle("endPoint");
    }
}
