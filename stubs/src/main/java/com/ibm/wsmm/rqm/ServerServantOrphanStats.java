/* Stand-in for WSMM's orphan statistics of a servant (com.ibm.wsmm.rqm.ServerServantOrphanStats): the messages
 * (FinalResponseStats per gateway and class) and whole dialogs of dialogs failed over to this server. */
package com.ibm.wsmm.rqm;

import java.util.ArrayList;

public class ServerServantOrphanStats {
    public ArrayList dlgMsgStats;
    public ServerItemStats wholeDlgStats;

    public String toString() {
        return "  dialogs: " + wholeDlgStats + "\n  messages: " + dlgMsgStats + "\n";
    }
}
