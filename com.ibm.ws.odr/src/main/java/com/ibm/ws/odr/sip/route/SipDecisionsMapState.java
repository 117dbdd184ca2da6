/*
 * Carries a snapshot of SIP decisions, with the sending server's name, from one Odr to another.
 * SipDecisionsMap.getState fills it and SipDecisionsMap.addState merges it on the receiving side.
 */
package com.ibm.ws.odr.sip.route;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * 
 * State for transferring SIP decisions from one Odr to another.
 */
public class SipDecisionsMapState implements Externalizable {
    static final long serialVersionUID = 1L;

    private String serverName;
    private List sipDecisionsList;

    /**
     * Externalizable requires this public no-arg constructor; the fields are then filled by
     * readExternal.
     */
    public SipDecisionsMapState() {
        //nothing to do
    }

    /**
     * @param sipDecisionsList
     */
    public SipDecisionsMapState(List sipDecisionsList) {
        this.sipDecisionsList = sipDecisionsList;
    }

    /**
     * @return the sipDecisionsList
     */
    public List getSipDecisionsList() {
        return sipDecisionsList;
    }

    /**
     * @return the serverName
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @param serverName
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Written as version short 0, server name, then the list; readExternal must read the same
     * order.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeShort(0); // version
        oo.writeObject(serverName);
        oo.writeObject(sipDecisionsList);
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        // The version is read and ignored, but it must still be consumed to stay aligned with the
        // stream.
        oi.readShort();
        serverName = (String) oi.readObject();
        sipDecisionsList = (List) oi.readObject();
    }
}
