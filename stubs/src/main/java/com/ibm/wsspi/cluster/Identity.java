/* Stand-in for WebSphere's cluster identity (com.ibm.wsspi.cluster.Identity): a cluster, a cluster member or a piece of
 * scoped data named by a set of properties. Two identities with the same properties are the same identity. */
package com.ibm.wsspi.cluster;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class Identity {
    private final Map properties;

    Identity(Map properties) {
        this.properties = Collections.unmodifiableMap(new TreeMap(properties));
    }

    public Map getProperties() {
        return properties;
    }

    public boolean equals(Object o) {
        return (o instanceof Identity) && properties.equals(((Identity) o).properties);
    }

    public int hashCode() {
        return properties.hashCode();
    }

    public String toString() {
        return properties.toString();
    }
}
