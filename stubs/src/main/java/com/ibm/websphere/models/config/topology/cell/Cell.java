/* Stand-in for WebSphere's cell configuration model (com.ibm.websphere.models.config.topology.cell.Cell, the top
 * object of cells/<cell>/cell.xml): its custom properties, <properties name="..." value="..."/>. */
package com.ibm.websphere.models.config.topology.cell;

import com.ibm.websphere.resource.ConfigObject;

import java.util.List;

public class Cell extends ConfigObject {
    public List getProperties() {
        return getList("properties");
    }
}
