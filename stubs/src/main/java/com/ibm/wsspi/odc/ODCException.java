/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): the checked exception of the ODC tree and its manager. */
package com.ibm.wsspi.odc;

public class ODCException extends Exception {
    private static final long serialVersionUID = 1L;

    public ODCException(String message) {
        super(message);
    }
}
