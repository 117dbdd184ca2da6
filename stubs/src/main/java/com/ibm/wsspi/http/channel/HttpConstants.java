/* Stand-in for WebSphere's HTTP channel constants (com.ibm.wsspi.http.channel.HttpConstants). */
package com.ibm.wsspi.http.channel;

import com.ibm.wsspi.http.channel.values.StatusCodes;

public interface HttpConstants {
    StatusCodes STATUS_UNAVAILABLE = StatusCodes.getByOrdinal(503);
}
