/* Stand-in for WebSphere's chain event listener (com.ibm.wsspi.channel.framework.ChainEventListener): told when a
 * chain it registered for starts or stops. */
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainData;

public interface ChainEventListener {
    void chainStarted(ChainData chainData);

    void chainStopped(ChainData chainData);
}
