package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.XdServiceContext;

import java.util.HashSet;

public abstract class XdClusterMember {

  private static final com.ibm.ejs.ras.TraceComponent tc = TrUtil.register(XdClusterMember.class);

  public static final XdClusterMember[] NO_MEMBERS = {};

  protected final String name;
  /**
   * The set is the authoritative membership; clusters is a fresh array built from it on every
   * change, so readers iterate a stable snapshot without taking the lock.
   */
  protected final HashSet clusterSet = new HashSet();
  protected final XDODCHelper odc = OdrUtil.odc;

  // list of clusters that this is a member of.
  protected XdCluster[] clusters = XdCluster.NO_CLUSTERS;

  public XdClusterMember(String name){
    this.name = name;
  }

  public String getName(){
    return(this.name);
  }

  public XdCluster[] getClusters(){
    return(this.clusters);
  }

  // ********* Update notifications that can be overridden by subclasses if they have sub-members which might affect things

  /**
   * This is called by clusters.
   * It is not static so that more proper recursion can occur.
   */
  public void weightChanged(){

    if(tc.isDebugEnabled()){
      Tr.debug(tc, "member weight change for "+this);
    }

    // Reads the array field once, so the loop runs over one consistent snapshot even if membership
    // changes meanwhile.
    XdCluster[] s = clusters;
    for(int ii=0;ii<s.length;ii++){
      s[ii].weightChanged();
    }
  }

  /**
   * This is called by clusters.
   * It is not static so that more proper recursion can occur.
   */
  public void maxImportanceChanged(){

    if(tc.isDebugEnabled()){
      Tr.debug(tc, "member importance change for "+this);
    }

    XdCluster[] s = clusters;
    for(int ii=0;ii<s.length;ii++){
      s[ii].maxImportanceChanged();
    }
  }

  /**
   * This is called by clusters.
   * It is not static so that more proper recursion can occur.
   */
  public void admissionControlChanged(){

    if(tc.isDebugEnabled()){
      Tr.debug(tc, "admission control change for "+this);
    }

    XdCluster[] s = clusters;
    for(int ii=0;ii<s.length;ii++){
      s[ii].admissionControlChanged();
    }
  }

  // ******** Bookkeeping methods

  protected synchronized void addToCluster(XdCluster cluster){
    clusterSet.add(cluster);
    // The array is replaced, not changed in place, so snapshots already being iterated elsewhere
    // are never altered.
    clusters = (XdCluster[])clusterSet.toArray(XdCluster.NO_CLUSTERS);
  }

  protected synchronized void removeFromCluster(XdCluster cluster){
    clusterSet.remove(cluster);
    clusters = (XdCluster[])clusterSet.toArray(XdCluster.NO_CLUSTERS);
  }

  public void removeFromAllClusters(){
    if(tc.isEntryEnabled()) Tr.entry(tc, "removeFromAllClusters "+this);
    // removeMember may change membership while this loop runs; iterating the snapshot taken here
    // keeps the loop stable.
    XdCluster[] c = clusters;
    for(int ii=0; ii<c.length; ii++){
      c[ii].removeMember(this);
    }
    if(tc.isEntryEnabled()) Tr.exit(tc, "removeFromAllClusters "+this);
  }

  /**
   * Returns a comma separated list of the names of all clusters in which this member
   * is a part.
   */
  public String clusterNames() {
    StringBuffer names = new StringBuffer();
    int i = 0;
    // Order follows HashSet iteration, not the order of joining; two clusters "a" and "b" give
    // "a,b" or "b,a".
    for (XdCluster cluster : (HashSet<XdCluster>) clusterSet){
      if (i++ > 0) {
        names.append(",");
      }
      names.append(cluster.getName());
    }
    return names.toString();
  }

  /**
   * Decides whether this member admits one more request for the context.
   * A member previously selected for the context admits it, one that previously
   * rejected it refuses; otherwise the admission control decides.
   */
  public boolean shouldAdmit(XdServiceContext sc){
    if(tc.isEntryEnabled()) Tr.entry(tc, "shouldAdmit - "+"member="+this+", ctx="+sc);

    // Keep track of previously routed servers so when admission control
    // is enabled, we don't send requests for the same sticky ID to a server
    // that has previously rejected a prior request.
    XdServiceContextImpl ctx = (XdServiceContextImpl)sc;
    // The selected check comes first, so a member recorded as both selected and rejected for the
    // context is admitted.
    if (ctx.previouslySelected(this)){
      if(tc.isEntryEnabled()) Tr.exit(tc, "shouldAdmit - previously selected");
      return true;
    } else if (ctx.previouslyRejected(this)) {
      if(tc.isEntryEnabled()) Tr.exit(tc, "shouldAdmit - previously rejected");
      return false;
    }

    AdmissionControl ac = getAdmissionControl();
    // With no admission control the request is admitted, and it is still counted as a permit.
    boolean admitted = true;
    if(ac != null){
      admitted = ac.shouldAdmit(ctx);
    }

    // Dynamic admission control - increment admission control permit or reject counts for this member
    if (admitted) {
      incrementAdmissionControlPermitCount();
    } else {
      incrementAdmissionControlRejectCount();
      // Recording the rejection means later calls for this context return false at the check
      // above, without consulting admission control or counting again.
      ctx.addPreviouslyRejected(this);
    }

    if(tc.isEntryEnabled()) Tr.exit(tc, "shouldAdmit - "+admitted);
    return(admitted);
  }

  /**
   * Equality and hash depend only on the name, so two members with the same name are a single
   * entry in a cluster set.
   */
  public boolean equals(Object o){
    return((((XdClusterMember)o).name).equals(this.name));
  }

  public int hashCode(){
    return(this.name.hashCode());
  }

  public String toString(){
    return(this.name+":"+this.hashCode());
  }

  // ******** abstract methods to be implemented by subclasses

  public abstract int getWeight();
  public abstract int getCurExec(XdServiceContextImpl currCtx);
  public abstract String getProtocol();
  public abstract String getServerPath();
  public abstract String getClusterPath();
  public abstract String[] getModulePaths();
  public abstract String getNodeMaintenanceMode();
  public abstract String getServerMaintenanceMode();
  public abstract boolean isSelectableForAffinity();
  public abstract boolean isSelectableForLoadBalancing();
  public abstract AdmissionControl getAdmissionControl();
  public abstract void incrementAdmissionControlPermitCount();
  public abstract void incrementAdmissionControlRejectCount();
}
