package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ws.odr.OdrConfig;
import com.ibm.ws.odr.OdrManagerImpl;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.expr.core.BooleanExpression;
import com.ibm.wsspi.expr.core.StringExpression;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.OdrManagerFactory;
import com.ibm.wsspi.odr.ReasonCode;
import com.ibm.wsspi.odr.XdServiceContext;
import com.ibm.wsspi.sip.channel.SIPMessage;

import java.util.LinkedHashSet;

/**
 * Collection of like servers and/or like clusters with some load balancing algorithm.
 * A cluster belongs to exactly one protocol.
 */
public class XdCluster extends XdClusterMember {

  public static final String LB_WRR = "WRR";
  public static final String LB_WLOR = "WLOR";
  public static final String LB_FAILOVER = "Failover";
  public static final String LB_ERROR = "Error";

  private static final com.ibm.ejs.ras.TraceComponent tc = TrUtil.register(XdCluster.class);

  public static final XdCluster[] NO_CLUSTERS = {};
  private static final String[] NO_STRINGS = {};
  /**
   * The retry mode is read once, when the class loads. Later changes in the manager are not seen
   * here.
   */
  private static final boolean retryAdmissionControl =
          OdrManagerFactory.getManager().isAdmissionControlRetryModeEnabled();

  /**
   * This is looked up by reflection for each instance. The checked exceptions from getField and
   * get are covered by the constructor's throws clause.
   */
  StatusCodes STATUS_UNAVAILABLE = (StatusCodes) SIPMessage.class.getField("STATUS_UNAVAILABLE").get(null);

  // cluster config info
  private final String protocol;
  private final BooleanExpression membershipExpr;
  private final ODCNode clusterNode; // null if "fake" cluster
  private final ProtocolSuite protocolSuite;
  private final LinkedHashSet<XdClusterMember> memberSet = new LinkedHashSet();
  private final OdrManagerImpl mgr;

  // caching of computed values
  private XdClusterMember[] members = XdClusterMember.NO_MEMBERS;
  private int totalWeight = 0;
  private boolean weightChanged = true;
  private AdmissionControl admissionControl = AdmissionControl.ADMIT_ALL;

  // selection strategy
  private final Selector selector;

  // if "real cluster", this is the ODC representation of it
  private final Cluster cluster;

  // member constants
  private final String clusterPath;
  private final String serverPath;
  private final String[] modulePaths;

  /**
   * Create a cluster.
   * @param protocol              the ODR protocol on which the cluster is to appear
   * @param membershipExpr        the membership expression
   * @param algorithm             name of the load balancing algorithm
   * @param clusterNode           ODC node of the cluster, or null
   * @param protocolSuite         protocol suite supplying the module node type; required when clusterNode is non-null
   * @throws Exception            thrown for errors
   */
  public XdCluster(String protocol, BooleanExpression membershipExpr, String algorithm, ODCNode clusterNode, ProtocolSuite protocolSuite) throws Exception {
    // The member name is the algorithm followed by the membership expression, for example
    // "WRR/<expr>".
    super(algorithm+"/"+membershipExpr.toString());
    this.protocol = protocol;

    // The algorithm name is matched without regard to case.
    if (algorithm.equalsIgnoreCase(LB_FAILOVER)) {
      selector = new FailoverSelector();
    } else if (algorithm.equalsIgnoreCase(LB_WRR)) {
      selector = new WrrSelector();
    } else if (algorithm.equalsIgnoreCase(LB_WLOR)) {
      selector = new WlorSelector();
    } else if (algorithm.equalsIgnoreCase(LB_ERROR)) {
      selector = new ErrorSelector();
    } else {
      throw new IllegalArgumentException("unknown algorithm: '"+algorithm+"'; expecting one of '"+LB_FAILOVER+"', '"+LB_WRR+"', or '"+LB_ERROR+"'");
    }

    this.membershipExpr = membershipExpr;
    this.clusterNode = clusterNode;
    this.protocolSuite = protocolSuite;

    mgr = (OdrManagerImpl) OdrManagerFactory.getManager();

    if (clusterNode != null) {
      cluster = RouteMgr.getInstance().getCluster(clusterNode);

      // get the cluster and module paths
      if (clusterNode.getBooleanProperty(odc.clusterIsReal)) {
        clusterPath = clusterNode.getParent().getName()+"/"+clusterNode.getName();
        serverPath = null;
      } else {
        // A fake cluster name must have exactly one ':'. For example, "n1:s1" under parent "c"
        // gives the serverPath "c/n1/s1".
        String[] nameParts = clusterNode.getName().split(":");
        if (nameParts.length != 2) {
          throw new Exception("invalid fake cluster name: "+clusterNode.getName());
        }
        serverPath = clusterNode.getParent().getName()+"/"+nameParts[0]+"/"+nameParts[1];
        clusterPath = null;
      }

      // protocolSuite must be non-null whenever clusterNode is non-null.
      ODCNode[] moduleNodes = clusterNode.getNodes(protocolSuite.getModuleNodeType());
      modulePaths = new String[moduleNodes.length];
      for (int ii=0; ii<moduleNodes.length; ii++) {
        modulePaths[ii] = OdrUtil.getModulePath(moduleNodes[ii]);
      }
    } else {
      cluster = null;
      clusterPath = null;
      serverPath = null;
      modulePaths = NO_STRINGS;
    }
  }

  public Cluster getCluster() {
    return(cluster);
  }

  /**
   * Select an entry from this list.
   * This assumes the caller thinks "this" is a member of a cluster,
   * which directly contains the selected entry, and so the selected
   * entry is guaranteed to be a cluster.
   */
  public XdCluster selectCluster(XdServiceContextImpl currCtx) throws Exception {
    // if the cluster is real, we simply return the cluster that is at the head of this node.
    if (clusterNode != null) {
      return(this);
    }

    // this is a fake cluster, so we perform member selection to find the real cluster.
    XdClusterMember member = selectMember(currCtx);

    // if there is no current member and there are still members in the list... use the first one.
    // this will skip load balancing and allow the rest of the algorithm to work.
    if ((member == null) && (members.length > 0)) {
      member = members[0];
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "force select "+member);
      }
    }

    // if we really do have a cluster, then return it; otherwise fail.
    if (member instanceof XdCluster) {
      XdCluster cluster = (XdCluster)member;
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "selectCluster "+cluster);
      }
      return(cluster);
    }

    throw new IllegalStateException("could not find cluster at "+this);
  }

  public XdClusterMember selectMember(XdServiceContextImpl currCtx) throws Exception {
    // The flag is cleared first, so a skip left over from an earlier selection on this context is
    // not reported as an overload.
    currCtx.setSkippedMemberDueToAdmissionControl(false);
    // select the member using a somehow appropriate method
    XdClusterMember selected = selector.select(currCtx);

    // if there was no selection, return null
    if (selected == null) {
      // If we skipped a server as a result of admission control, this is treated
      // as a server overload situation and reported with the SIP or SIPU overload error code
      if (currCtx.skippedMemberDueToAdmissionControl()) {
        currCtx.setReasonCode(ReasonCode.MEMORY_OVERLOAD);
        if (protocol.equals("sipu")) {
          currCtx.setError(mgr.getSipuOverloadErrorCode());
        } else {
          currCtx.setError(mgr.getSipOverloadErrorCode());
        }
        mgr.triggerMemoryOverloadNotification(currCtx);
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "selectMember - rejected by admission control: ctx="+currCtx);
        }
      } else {
        // no servers are available
        currCtx.setError(STATUS_UNAVAILABLE);
        currCtx.setReasonCode(ReasonCode.NO_SERVERS_AVAILABLE);
      }

      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "selectMember - none selected; ctx="+currCtx);
      }

      return(null);
    }

    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "selectMember "+selected);
    }

    return(selected);
  }

  public ODCNode getClusterNode() {
    return(clusterNode);
  }

  public ProtocolSuite getProtocolSuite() {
    return(protocolSuite);
  }

  public boolean isCandidateMember(XdClusterMember member) throws Exception {
    return(membershipExpr.getBoolean(member));
  }

  /**
   * Update our membership based on the membership expression vs. the supplied entry
   */
  protected boolean updateMembership(XdClusterMember member) throws Exception {
    boolean change;

    // Whether a member is added or removed depends only on the current expression result, so
    // calling this again is harmless.
    if (isCandidateMember(member)) {
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "attempting to add member "+member.getName()+" to "+getName());
      }
      change = addMember(member);
    } else {
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "attempting to remove member "+member.getName()+" from "+getName());
      }
      change = removeMember(member);
    }

    return(change);
  }

  public synchronized boolean addMember(XdClusterMember member) throws Exception {
    if (!isCandidateMember(member)) {
      throw new Exception("'"+member+"' can not be a member of '"+this+"'; it does not match the membership expression");
    }

    // A member that is already present is not added again, and the return value is false.
    if (memberSet.add(member)) {
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "member added: "+member+" to "+this);
      }
      // The array is replaced rather than changed in place. Readers that copy the reference
      // iterate a fixed snapshot, kept in insertion order.
      members = memberSet.toArray(NO_MEMBERS);
      // The member keeps a back link so that its weight changes can reach this cluster.
      member.addToCluster(this);
      membershipChanged();
      return(true);
    }

    return(false);
  }

  public synchronized boolean removeMember(XdClusterMember member) {
    if (memberSet.remove(member)) {
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "member removed: "+member+" from "+this);
      }
      members = memberSet.toArray(NO_MEMBERS);
      member.removeFromCluster(this);
      membershipChanged();
      return(true);
    }

    return(false);
  }

  public XdClusterMember[] getMembers() {
    return(members);
  }

  // ******** overrides of abstract class methods

  public boolean isSelectableForAffinity() {
    return(true);
  }

  public boolean isSelectableForLoadBalancing() {
    return(true);
  }

  public int getWeight() {
    return(totalWeight);
  }

  public void weightChanged() {
    int localTotalWeight = 0;

    XdClusterMember[] currentMembers = members;
    for (int ii=0; ii<currentMembers.length; ii++) {
      int weight = currentMembers[ii].getWeight();
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "weight of member "+currentMembers[ii]+" is "+weight);
      }
      localTotalWeight += weight;
    }

    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "totalWeight of '"+this+"' changed from "+totalWeight+" to "+localTotalWeight);
    }

    // once set, the flag stays set until the WRR state table is rebuilt
    weightChanged = weightChanged || (totalWeight != localTotalWeight);

    totalWeight = localTotalWeight;

    // The new total is passed up to every enclosing cluster, since a cluster's weight is the sum
    // of its members' weights.
    XdCluster[] s = this.clusters;
    for (int ii=0; ii<s.length; ii++) {
      s[ii].weightChanged();
    }
  }

  public void admissionControlChanged() {
    try {
      // Levels are only recomputed for admission control type "1". Otherwise the previous level is
      // kept.
      if (OdrConfig.getInstance().getAdmissionControlType().equals("1")) {
        XdClusterMember[] memberList = members;
        if (memberList.length == 0) {
          admissionControl = AdmissionControl.ADMIT_ALL;
        } else {
          // Base the cluster's admission control level on the highest level of any member
          AdmissionControl ac = AdmissionControl.ADMIT_NONE;
          try {
            for (int i = 0; i < memberList.length; i++) {
              AdmissionControl acChk = memberList[i].getAdmissionControl();
              if (acChk.compareTo(ac) > 0) {
                ac = acChk;
              }
            }
          } catch (Exception e) {
            // If a member fails partway through, the highest level found so far is still stored.
            e.printStackTrace();
          }
          admissionControl = ac;
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }

    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "admission control changed for cluster "+this+" to: "+admissionControl);
    }
  }

  public AdmissionControl getAdmissionControl() {
    return(admissionControl);
  }

  //****** sum all members curExecs stored in here
  public int getCurExec(XdServiceContextImpl currCtx) {
    int sumOfCurExec = 0;
    XdClusterMember[] memberList = members;
    for (int ii=0; ii<memberList.length; ii++) {
      sumOfCurExec += memberList[ii].getCurExec(currCtx);
    }

    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "cluster="+this+", curexec="+sumOfCurExec);
    }

    return(sumOfCurExec);
  }

  public String getProtocol() {
    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "XdCluster: protocol="+protocol);
    }
    return(protocol);
  }

  public String getServerPath() {
    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "XdCluster: serverPath="+serverPath);
    }
    return(serverPath);
  }

  public String getClusterPath() {
    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "XdCluster: clusterPath="+clusterPath);
    }
    return(clusterPath);
  }

  public String[] getModulePaths() {
    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "XdCluster: "+modulePaths.length+" modulePaths");
      for (int ii=0; ii<modulePaths.length; ii++) {
        Tr.debug(tc, "        ("+ii+")"+modulePaths[ii]);
      }
    }
    return(modulePaths);
  }

  public String getNodeMaintenanceMode() {
    return StringExpression.ANY;
  }
  public String getServerMaintenanceMode() {
    return StringExpression.ANY;
  }

  /**
   * A cluster never refuses a request itself. Admission is decided per member inside the
   * selectors.
   */
  public boolean shouldAdmit(XdServiceContext currCtx) {
    return(true);
  }

  public void incrementAdmissionControlPermitCount() {
    // no cluster-level count is kept
  }

  public void incrementAdmissionControlRejectCount() {
    // pass the reject on to every member
    XdClusterMember[] memberList = members;
    // The cluster keeps no count of its own, so each reject is charged to every member.
    for (int i = 0; i < memberList.length; i++) {
      memberList[i].incrementAdmissionControlRejectCount();
    }
  }

  private void membershipChanged() {
    weightChanged();
    maxImportanceChanged();
    admissionControlChanged();
  }

  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("CLUSTER=").append(super.toString());
    XdClusterMember[] memberList = members;
    for (int i=0; i<memberList.length; i++) {
      s.append("\n\t").append(memberList[i].toString());
    }
    return(s.toString());
  }

  // ******** load balancing implementation classes

  private interface Selector {
    public XdClusterMember select(XdServiceContextImpl c) throws Exception;
  }

  /**
   * This class is designed to complain if there is more than one member of the cluster.
   */
  private class ErrorSelector implements Selector {
    // Select single member.
    //   no match -> null
    //   multiple match -> error

    public XdClusterMember select(XdServiceContextImpl currCtx) throws Exception {
      XdClusterMember member;

      // make sure the selection represents only one element, and then get that element
      XdClusterMember[] currentMembers = members;
      // This selector requires exactly one member. With several members it logs an error and
      // selects nothing.
      if (currentMembers.length == 0) {
        return(null);
      } else if(currentMembers.length > 1) {
        Tr.error(tc, "CWODR_MultiTargets", new Object[]{getClusterPaths(currentMembers)});
        return(null);
      } else {
        member = currentMembers[0];
        // A member with zero or negative weight is treated as unavailable.
        if (member.getWeight() <= 0) {
          return(null);
        } else if (member.shouldAdmit(currCtx)) {
          return(member);
        } else {
          currCtx.setSkippedMemberDueToAdmissionControl(true);
          return(null);
        }
      }
    }

    private String getClusterPaths(XdClusterMember[] clusters){
      StringBuffer sb = new StringBuffer();
      for(int j = 0;j < clusters.length; j++){
        if(j > 0){
          sb.append(",");
        }
        sb.append(clusters[j].getClusterPath());
      }
      return sb.toString();
    }
  }

  private class FailoverSelector implements Selector {

    public XdClusterMember select(XdServiceContextImpl currCtx) throws Exception {
      XdClusterMember[] currentMembers = members;
      // This picks the first member in insertion order that has positive weight.
      for (int i=0; i<currentMembers.length; i++) {
        XdClusterMember curr = currentMembers[i];
        if(curr.getWeight() > 0) {
          if (curr.shouldAdmit(currCtx)) {
            return(curr);
          } else {
            currCtx.setSkippedMemberDueToAdmissionControl(true);
            if (!retryAdmissionControl) {
              // Without retry mode, a refusal from the preferred member ends the search, and later
              // members are not tried.
              break;
            }
          }
        }
      }
      return(null);
    }
  }

  private class WrrSelector implements Selector {
    private XdClusterMember[] states = NO_MEMBERS;
    private int curState = 0;

    // implementation of WRR stuff
    public XdClusterMember select(XdServiceContextImpl currCtx) throws Exception {
      // The cursor and table are shared by all callers. buildStateTable locks the same selector,
      // which is allowed because the lock is reentrant.
      synchronized (this) {
        if (weightChanged) {
          buildStateTable();
        }

        if (states.length == 0) {
          return(null);
        }

        int contextImportance = currCtx.getImportance();

        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "wrrselect: contextImportance="+contextImportance);
        }

        // This makes at most one pass over the table. curState persists across calls, so the
        // rotation continues where the last request stopped.
        for (int ii=0; ii<states.length; ii++) {
          // get the next state
          if (curState >= states.length) {
            curState = 0;
          }
          XdClusterMember curr = states[curState++];

          // determine whether this selection is acceptable and return it if so
          if (curr.isSelectableForLoadBalancing()) {
            if (curr.shouldAdmit(currCtx)) {
              return(curr);
            } else {
              currCtx.setSkippedMemberDueToAdmissionControl(true);
              if (!retryAdmissionControl) {
                break;
              }
            }
          } else if (tc.isDebugEnabled()) {
            Tr.debug(tc, "wrrselect - skipped "+curr+"; load balancing disallowed");
          }
        }
      }
      return(null);
    }

    /**
     * Build the state table, in which each member appears as often as its weight,
     * spread out so that round-robin selection over the table follows the weights.
     */
    protected synchronized void buildStateTable() {
      // This is checked again under the lock because select may already have rebuilt the table
      // before this call.
      if (!weightChanged) {
        return;
      }

      // initialize the arrays that hold the per-child counts for building the state table
      weightChanged = false;
      int tableSize = 0;
      XdClusterMember[] currentMembers = members;
      int[] weights = new int[currentMembers.length];
      int[] stateCounts = new int[currentMembers.length];
      int[] priorities = new int[currentMembers.length];

      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "BEGIN SERVERS");
      }
      for (int ii=0; ii<currentMembers.length; ii++) {
        XdClusterMember curr = currentMembers[ii];
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "  ("+ii+") member="+curr+", weight="+curr.getWeight());
        }
        weights[ii] = curr.getWeight();
        tableSize += weights[ii];
        stateCounts[ii] = 0;
        // A zero-weight member starts at MAX_VALUE, so it can only be picked if every other
        // priority is also MAX_VALUE.
        priorities[ii] = (weights[ii] == 0) ? Integer.MAX_VALUE : 0;
      }
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "END SERVERS");
      }

      // add each child to the state table
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "BEGIN STATES");
      }
      // The table has one slot per unit of weight, so a member of weight w fills w slots when the
      // weights are positive.
      XdClusterMember[] stateTable = new XdClusterMember[tableSize];
      for (int stateNum=0; stateNum<tableSize; stateNum++) {
        int bestServer = 0;

        for (int ii=1; ii<currentMembers.length; ii++) {
          if (priorities[ii] < priorities[bestServer]) {
            bestServer = ii;
          }
        }

        XdClusterMember curr = currentMembers[bestServer];
        stateTable[stateNum] = curr;
        stateCounts[bestServer]++;
        int weight = weights[bestServer];

        // lower number indicates "closer to more favored select"
        if (weight > 0) {
          // Priority is the member's share of its weight already used, scaled by 100 so integer
          // division keeps some precision. The member with the lowest priority is placed next, and
          // ties go to the lower index. For weights A=2 and B=1, the picks go A (A becomes 50),
          // then B (B becomes 100), then A, giving the table A,B,A.
          priorities[bestServer] = 100 * stateCounts[bestServer] / weight;
        } else {
          priorities[bestServer] = Integer.MAX_VALUE;
        }

        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "  ("+stateNum+") "+curr);
        }
      }
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "END STATES");
      }
      // The cursor restarts at the head of the new table.
      curState = 0;

      // set the appropriate fields to the new current state.
      // note that after this assignment, weightChanged is false and the state
      // tables are current
      states = stateTable;
    }
  }

  private class WlorSelector implements Selector {
    public XdClusterMember select(XdServiceContextImpl currCtx) throws Exception {
      XdClusterMember[] currentMembers = members;
      if (currentMembers.length == 0) {
        return(null);
      }

      XdClusterMember best = null;

      // load and weight of the best member so far; ratios are compared by cross-multiplying
      int bestLoad = 1;
      int bestWeight = 0;

      for (int ii=0; ii<currentMembers.length; ii++) {
        XdClusterMember curr = currentMembers[ii];
        int currLoad = curr.getCurExec(currCtx);

        // members not selectable for load balancing count as zero weight
        int currWeight = curr.isSelectableForLoadBalancing() ? curr.getWeight() : 0;

        if (
                (currWeight > 0) &&
                (currLoad * bestWeight < bestLoad * currWeight) &&
                (!currCtx.previouslySelected(curr)) &&
                (!currCtx.previouslyRejected(curr))
                ) {
          best = curr;
          bestLoad = currLoad;
          bestWeight = currWeight;
        }
      }

      // a member that refuses the request is passed over for the next least loaded one
      if ((best != null) && !best.shouldAdmit(currCtx)) {
        currCtx.setSkippedMemberDueToAdmissionControl(true);
        // The retry repeats the same scan. It only avoids the refused member if the context
        // reports it as previously selected or rejected.
        return(retryAdmissionControl ? select(currCtx) : null);
      }

      return(best);
    }
  }
}
