/* Stand-in for WebSphere's channel definition (com.ibm.websphere.channel.framework.ChannelData): a channel's name,
 * the class of its factory and its property bag (live: the framework merges property updates into it). */
package com.ibm.websphere.channel.framework;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChannelData implements Serializable {
    private final String name;
    private final Class factoryType;
    private final Map propertyBag;

    public ChannelData(String name, Class factoryType, Map propertyBag) {
        this.name = name;
        this.factoryType = factoryType;
        this.propertyBag = (propertyBag == null) ? new HashMap() : propertyBag;
    }

    public String getName() {
        return name;
    }

    public Class getFactoryType() {
        return factoryType;
    }

    public Map getPropertyBag() {
        return propertyBag;
    }

    public String toString() {
        return name + "(" + (factoryType == null ? "?" : factoryType.getName()) + ")" + propertyBag;
    }
}
