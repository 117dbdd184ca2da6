/* Stand-in for WebSphere's HA group name (com.ibm.wsspi.hamanager.GroupName): a group named by its properties; two
 * names with the same properties name the same group. */
package com.ibm.wsspi.hamanager;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class GroupName {
    private final Map properties;

    GroupName(Map properties) {
        this.properties = Collections.unmodifiableMap(new TreeMap(properties));
    }

    public boolean equals(Object o) {
        return (o instanceof GroupName) && properties.equals(((GroupName) o).properties);
    }

    public int hashCode() {
        return properties.hashCode();
    }

    public String toString() {
        return properties.toString();
    }
}
