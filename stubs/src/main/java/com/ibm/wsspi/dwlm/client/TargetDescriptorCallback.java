/* Stand-in for WebSphere's DWLM target descriptor callback (com.ibm.wsspi.dwlm.client.TargetDescriptorCallback); the
 * ODR only passes it along. */
package com.ibm.wsspi.dwlm.client;

public interface TargetDescriptorCallback {
}
