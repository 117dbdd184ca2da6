/* Stand-in for WebSphere's DWLM target server application (com.ibm.wsspi.dwlm.client.TargetServerApplication); the
 * ODR only passes it along. */
package com.ibm.wsspi.dwlm.client;

public interface TargetServerApplication {
}
