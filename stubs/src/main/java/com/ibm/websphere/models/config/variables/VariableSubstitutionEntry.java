/* Stand-in for WebSphere's variable model (com.ibm.websphere.models.config.variables.VariableSubstitutionEntry):
 * <entries symbolicName="..." value="..."/>. */
package com.ibm.websphere.models.config.variables;

import com.ibm.websphere.resource.ConfigObject;

public class VariableSubstitutionEntry extends ConfigObject {
    public String getSymbolicName() {
        return getString("symbolicName");
    }

    public String getValue() {
        return getString("value");
    }
}
