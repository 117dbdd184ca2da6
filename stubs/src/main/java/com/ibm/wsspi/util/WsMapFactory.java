/* Stand-in for WebSphere's attribute map factory (com.ibm.wsspi.util.WsMapFactory): hands out one stable slot index
 * per attribute name; the proxy service contexts store attributes by these slots. */
package com.ibm.wsspi.util;

import java.util.HashMap;
import java.util.Map;

public class WsMapFactory {
    private final Map<String, Integer> indexes = new HashMap<String, Integer>();

    public synchronized int getIndex(String name) {
        Integer index = indexes.get(name);
        if (index == null) {
            index = Integer.valueOf(indexes.size());
            indexes.put(name, index);
        }
        return index.intValue();
    }
}
