package com.ibm.ws.odr.sip.route;

import com.ibm.ws.odr.Decisions;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * 
 * Routing decisions for a SIP message id, with an expiration time and the time of the last permitted INVITE.
 */
public class SipDecisions extends Decisions implements Externalizable {
    static final long serialVersionUID = 1L;

    private String id = null;
    private long expirationTime;

    //SIP: At any given point, an application is either remote or on the caller side - so only need one For 
    //SIP value so store here. So long as that decisions has a cluster transport. This is going to be used to 
    //prevent the sending of a large number of repeated INVITEs on short notice.
    private long timeThatLastInviteWasPermitted = 0;
    /**
     * Links to neighbouring decisions. resetObject clears them, so a reused instance starts
     * detached.
     */
    public SipDecisions prev = null;
    public SipDecisions next = null;

    public SipDecisions() {
        // Starts every new instance in the same state that resetObject gives a reused one.
        resetObject();
    }

    public String getId() {
        return id;
    }

    /**
     * @param id
     */
    public void setId(String id) {
        this.id = id;

    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * Synchronized, so concurrent increments are not lost.
     */
    public synchronized void incrementReferenceCount() {
        referenceCount++;
    }

    //SIP: add accessor for decisions.timeThatLastInviteWasPermitted.
    public long getTimeOfLastPermittedInvite() {
        return timeThatLastInviteWasPermitted;
    }

    //SIP: method to set the decisions.timeThatLastInviteWasPermitted if more than the minimum interval
    //has elapsed
    public synchronized long shouldPermitInvite(long minimumInviteInterval) {
        long currTime = System.currentTimeMillis();
        long elapsedTime = currTime - timeThatLastInviteWasPermitted;
        if (elapsedTime >= minimumInviteInterval) {
            timeThatLastInviteWasPermitted = currTime;
            return elapsedTime;
        } else {
            // Elapsed 0 would read as "permitted", so a refusal in the same millisecond returns
            // -1.
            return -Math.max(elapsedTime, 1); // negative also within the same millisecond
        }
    }

    @Override
    public boolean decrementDecisionsReferenceCount() {
        // Releases the instance to the map only when the superclass reports that the last
        // reference is gone.
        if (super.decrementDecisionsReferenceCount()) {
            SipDecisionsMap.getInstance().releaseDecisions(this);
            return true;
        }
        return false;
    }

    public void resetObject() {
        super.resetObject();
        this.id = null;

        this.expirationTime = 0;

        timeThatLastInviteWasPermitted = 0;

        prev = null;
        next = null;
    }

    public void writeExternal(ObjectOutput oo) throws IOException {
        // Writes version 0, which readExternal reads and ignores.
        oo.writeShort(0);
        oo.writeLong(expirationTime);
        oo.writeObject(id);
        oo.writeInt(4);
        for (int i = 0; i < decisions.length; ++i) {
            oo.writeObject(decisions[i]);
        }
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        oi.readShort(); // version
        expirationTime = oi.readLong();
        id = (String) oi.readObject();
        // The count comes from the stream, and each entry goes into the existing decisions array
        // in order.
        int dlen = oi.readInt();
        for (int i = 0; i < dlen; ++i) {
            decisions[i] = (Serializable) oi.readObject();
        }
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("id=").append(id);
        buff.append(", expirationTime=").append(expirationTime);
        buff.append(", ").append(super.toString());
        return buff.toString();
    }
}
