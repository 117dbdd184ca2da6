/* Stand-in for WebSphere's ODC manager (the helper's mgr): the edge types declared between node types and the
 * ODC trees by name (this process has one, "target"). */
package com.ibm.wsspi.odc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ODCManager {
    private final List<ODCEdgeType> edgeTypes = new CopyOnWriteArrayList<ODCEdgeType>();
    private final ODCTree target = new ODCTree(this);

    public ODCEdgeType addEdgeType(ODCNodeType src, ODCNodeType dst) {
        ODCEdgeType et = new ODCEdgeType(src, dst);
        edgeTypes.add(et);
        return et;
    }

    // the edge type declared from src to dst, or null
    public ODCEdgeType findEdgeType(ODCNodeType src, ODCNodeType dst) {
        for (ODCEdgeType et : edgeTypes) {
            if (et.getSrcType() == src && et.getDstType() == dst) return et;
        }
        return null;
    }

    public ODCTree getTree(String name) throws ODCException {
        if (!"target".equals(name)) throw new ODCException("no ODC tree named '" + name + "'");
        return target;
    }
}
