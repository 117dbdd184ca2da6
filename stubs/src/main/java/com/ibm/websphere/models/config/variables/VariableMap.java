/* Stand-in for WebSphere's variable map model (com.ibm.websphere.models.config.variables.VariableMap, the top object
 * of a variables.xml): its entries, <entries symbolicName="..." value="..."/>. */
package com.ibm.websphere.models.config.variables;

import com.ibm.websphere.resource.ConfigObject;

import java.util.List;

public class VariableMap extends ConfigObject {
    public List getEntries() {
        return getList("entries");
    }
}
