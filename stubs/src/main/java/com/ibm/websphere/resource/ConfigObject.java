/* Base of the configuration model stand-ins (com.ibm.websphere.models.config.*): an EMF object holding what
 * WASResourceSetImpl read from its XML element - the element's attributes by name and its child objects by
 * feature (the child elements' names), in document order. Model classes add the typed getters their callers use. */
package com.ibm.websphere.resource;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigObject extends MinimalEObjectImpl.Container {
    private String typeName = getClass().getSimpleName();
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final Map<String, List<ConfigObject>> features = new LinkedHashMap<String, List<ConfigObject>>();

    void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    void addChild(String feature, ConfigObject child) {
        List<ConfigObject> list = features.get(feature);
        if (list == null) features.put(feature, list = new ArrayList<ConfigObject>());
        list.add(child);
    }

    // the attribute's value, or null when the element does not have it
    protected String getString(String name) {
        return attributes.get(name);
    }

    protected boolean isSet(String name) {
        return attributes.containsKey(name);
    }

    protected int getInt(String name, int unset) {
        String value = attributes.get(name);
        return value == null ? unset : Integer.parseInt(value.trim());
    }

    // the child objects of a feature, empty when there are none
    protected List getList(String feature) {
        List<ConfigObject> list = features.get(feature);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    // the first child object of a feature, or null
    protected Object getSingle(String feature) {
        List<ConfigObject> list = features.get(feature);
        return list == null ? null : list.get(0);
    }

    public String toString() {
        return typeName + attributes;
    }
}
