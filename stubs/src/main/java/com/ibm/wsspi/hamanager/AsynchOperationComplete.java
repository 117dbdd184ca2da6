/* Stand-in for WebSphere's HA asynchronous completion handle (com.ibm.wsspi.hamanager.AsynchOperationComplete); the
 * ODR only receives it. */
package com.ibm.wsspi.hamanager;

public interface AsynchOperationComplete {
}
