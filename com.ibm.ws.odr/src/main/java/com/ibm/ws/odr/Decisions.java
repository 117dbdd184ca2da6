/*
 * Keeps four Serializable decision slots. Each slot can be written only once, and a reference
 * count tells callers when the last holder lets go. Because setDecision returns whatever value
 * ends up in the slot, a second writer gets back the first writer's value. resetObject clears the
 * slots and the count so the object can be reused.
 */
package com.ibm.ws.odr;

import java.io.Serializable;

public class Decisions {
    
    protected final Serializable[]	decisions = new Serializable[4];
    protected int                   referenceCount = 0;
    
    public Serializable getDecision(int i) {
        return decisions[i];
    }
    
    /**
     * A slot that is already filled is left alone. For example, setDecision(1, "a") followed by
     * setDecision(1, "b") returns "a" both times.
     */
    public synchronized Serializable setDecision(int i, Serializable value) {
        if (decisions[i] == null) {
            decisions[i] = value;
        }
        return decisions[i];
    }
    
    public synchronized void incrementDecisionsReferenceCount() {
        referenceCount++;
    }
    
    /**
     * Returns true only on the release that brings the count to zero. Releasing at a count of zero
     * or below throws instead.
     */
    public synchronized boolean decrementDecisionsReferenceCount() {
        if (referenceCount <= 0) throw new RuntimeException("can't release reference; refCnt = " + referenceCount);
        referenceCount--;
        if (referenceCount == 0) return true;
        else return false;
    }
    
    public void resetObject() {
        referenceCount = 0;
        for (int i=0; i<decisions.length; i++) {
            decisions[i] = null;
        }
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            if (i > 0) buffer.append(", ");
            buffer.append("decision[").append(i).append("]=").append(decisions[i]);
        }
        return buffer.toString();
    }

}
