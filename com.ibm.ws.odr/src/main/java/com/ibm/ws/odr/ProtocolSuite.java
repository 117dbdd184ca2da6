/*
 * Abstract base for a protocol the ODR routes, with exactly two shared instances, SIP and HTTP,
 * built when the class is first loaded. Each instance fixes its name, load balancing algorithm and
 * index at construction. Subclasses supply the classification language, the concurrency tracker,
 * the module node type and a RequestMapper that maps modules to clusters and selects clusters for
 * a request.
 */
package com.ibm.ws.odr;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.http.HttpProtocolSuite;
import com.ibm.ws.odr.sip.SipProtocolSuite;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.wsmm.rqm.ServerConcurrencyTracker;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.ODCTree;
import com.ibm.wsspi.odc.xd.XDODCHelper;

public abstract class ProtocolSuite {
  public static final ProtocolSuite SIP = new SipProtocolSuite(0);
  public static final ProtocolSuite HTTP = new HttpProtocolSuite(1);
  /**
   * The order in ALL matches the index values: SIP is at position 0 and HTTP at position 1.
   */
  public static final ProtocolSuite[] ALL = new ProtocolSuite[] { SIP, HTTP };

  /**
   * A single shared empty array.
   */
  public static final ODCNode[] NO_NODES = new ODCNode[0];

  protected final String protocolSuiteName;
  /**
   * odc and tree are read once per instance at construction time from OdrUtil and TargetTree.
   */
  protected final XDODCHelper odc = OdrUtil.odc;
  protected final ODCTree tree = TargetTree.getTree();
  protected final String loadBalanceAlgorithm;
  protected final int index;

  /**
   * Example: for a suite named X, setting the system property "X.ALGORITHM.LB" replaces
   * defaultLoadBalanceAlgorithm; if it is unset, the default is kept.
   */
  public ProtocolSuite(String protocolSuiteName,
                       String defaultLoadBalanceAlgorithm,
                       int index) {
    this.protocolSuiteName = protocolSuiteName;
    // "<suite>.ALGORITHM.LB" system property overrides the default algorithm
    this.loadBalanceAlgorithm = System.getProperty(protocolSuiteName + ".ALGORITHM.LB",
                                                   defaultLoadBalanceAlgorithm);
    this.index = index;
  }

  /**
   * Each suite makes its own implementation through createRequestMapper.
   */
  public interface RequestMapper {
    boolean addModule(final ODCNode cluster, final ODCNode module)
        throws Exception;

    String selectClusters(XdServiceContextImpl xdsc)
        throws Exception;
  }

  public String getProtocolSuiteName() {
    return protocolSuiteName;
  }

  public String getRuleFilePartName() { // currently one rule per protocol suite
    return protocolSuiteName;
  }

  public String getLoadBalanceAlgorithm() {
    return loadBalanceAlgorithm;
  }

  public int getIndex() {
    return index;
  }

  public abstract Language getClassificationLanguage();

  public abstract ServerConcurrencyTracker getServerConcurrencyTracker(String coreGroupName,
                                                                       String requestMetricName,
                                                                       String metricName1,
                                                                       String metricName2);

  public abstract ODCNodeType getModuleNodeType();

  public abstract RequestMapper createRequestMapper();
}
