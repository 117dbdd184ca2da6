/* Stand-in for WSMM's (ARFM's) environment adapter (com.ibm.wsmm.common.WsmmAdapter): what ARFM code is given to
 * reach its environment; here only the management domain (the cell) it works in. */
package com.ibm.wsmm.common;

public interface WsmmAdapter {
    String getDomain();
}
