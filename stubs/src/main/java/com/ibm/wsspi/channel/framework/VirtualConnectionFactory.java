/* Stand-in for WebSphere's virtual connection factory (com.ibm.wsspi.channel.framework.VirtualConnectionFactory):
 * the factory of connections over one chain, with its direction and, for an SSL chain, the SSL properties it uses. */
package com.ibm.wsspi.channel.framework;

import java.util.Map;

public class VirtualConnectionFactory {
    private final String name;
    private final FlowType type;
    private final Map sslProperties;

    public VirtualConnectionFactory(String chainName, FlowType type, Map sslProperties) {
        this.name = chainName;
        this.type = type;
        this.sslProperties = sslProperties;
    }

    public String getName() {
        return name;
    }

    public FlowType getType() {
        return type;
    }

    public Map getSSLProperties() {
        return sslProperties;
    }

    public String toString() {
        return name + "/" + type;
    }
}
