/*
 * Holds one fixed, ordered set of ODRs and maps an integer hash onto one of them by modulo, so a
 * given hash picks the same ODR for as long as this view is used. The id is derived from the
 * member names, and the expiration time lets the owner retire the view later.
 */
package com.ibm.ws.odr.sip.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;

/**
 * Describes a cluster of ODRs. The cluster is defined by an HAGroup. The cluster contains a list of ODRs.
 *
 */
public class OdrClusterView {
	static private final TraceComponent tc = TrUtil.register(OdrClusterView.class);
	
	public final String id;	
    public final Odr[] odrs;
    private long expirationTime = Long.MAX_VALUE;  // new cluster views by default do not expire
    
    public OdrClusterView(Odr[] odrs) {
    	id = createId(odrs);
    	this.odrs = odrs;
    }
    
    public Odr getOdr(int hash) {
    	// Expects a non-negative hash and a non-empty array; for example hash 7 over 3 ODRs gives
    	// index 7 % 3 = 1, so odrs[1].
    	Odr odr = odrs[hash % odrs.length];
    	if (tc.isDebugEnabled())
    		Tr.debug(tc, "hashed to odr " + odr + " for OdrClusterView " + id);
    	return odr;
    }
    
    public long getExpirationTime() {
    	return expirationTime;
    }
    
    public void setExpirationTime(long expirationTime) {
    	this.expirationTime = expirationTime;
    }
    
    /**
     * Matches by full server name and stops at the first hit.
     */
    public void markOdrDead(String serverName) {
    	for (int i = 0; i < odrs.length; i++) {
    		if (odrs[i].getName().equals(serverName)) {
    			odrs[i].markDead();
    			return;
    		}
    	}
    }
    
    private String createId(Odr[] odrs) {
    	long value = 0;
    	for (int i = 0; i < odrs.length; i++) {
    		// Summing the name hash codes makes the id independent of order, so the same names in
    		// any order give the same id.
    		value += odrs[i].name.hashCode();
    	}
    	return new Long(value).toString();
    }
    
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("id=").append(id).append("; odrs=(");
    	for (int i = 0; i < odrs.length; i++) {
    		if (i > 0)
    			sb.append(",");
    		sb.append(odrs[i]);
    	}
    	sb.append(")");
    	return sb.toString();
    }
}
