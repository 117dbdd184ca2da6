/* Stand-in for WSMM's names of the orphan statistics (com.ibm.wsmm.rqm.ServerOrphanStatsSlow): gateways[i] and
 * classes[i] name the i-th entry of the servant's dlgMsgStats. */
package com.ibm.wsmm.rqm;

import java.util.ArrayList;

public class ServerOrphanStatsSlow {
    public ArrayList servantNames;
    public ArrayList classes;
    public ArrayList gateways;

    public String toString() {
        return "servants=" + servantNames + " gateways=" + gateways + " classes=" + classes;
    }
}
