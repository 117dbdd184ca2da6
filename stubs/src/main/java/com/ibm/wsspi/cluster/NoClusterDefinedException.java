/* Stand-in for WebSphere's NoClusterDefinedException (com.ibm.wsspi.cluster): the identity names no declared cluster. */
package com.ibm.wsspi.cluster;

public class NoClusterDefinedException extends Exception {
    public NoClusterDefinedException(String message) {
        super(message);
    }
}
