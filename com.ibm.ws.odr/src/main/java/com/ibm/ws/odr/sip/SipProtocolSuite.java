/*
 * Plugs SIP into the router's protocol suites: it classifies with the SIP language, gets server
 * concurrency trackers from SipCoreFilterOps and reports the web module node type. Its request
 * mapper is filled by addModule calls, which merge each cluster's SIP patterns into one
 * OR-combined boolean expression and publish the cluster path. selectClusters then tests every
 * cluster's expression against a request's proxy context.
 */
package com.ibm.ws.odr.sip;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.classify.definitions.Protocols;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.sip.ucf.UcfEndpointPublisher;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.wsmm.proxy.SipCoreFilterOps;
import com.ibm.wsmm.rqm.ServerConcurrencyTracker;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.expr.core.BooleanExpression;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.proxy.filter.ProxyServiceContext;

import java.util.ArrayList;
import java.util.List;

public class SipProtocolSuite extends ProtocolSuite {
    private static final TraceComponent tc = TrUtil.register(SipProtocolSuite.class);

    private final XDODCHelper odc = OdrUtil.odc;

    public SipProtocolSuite(int index) {
        super("SIP", "WRR", index);
    }

    public Language getClassificationLanguage() {
        return Protocols.SIP;
    }

    public ServerConcurrencyTracker getServerConcurrencyTracker(
        String tracker_id, String tracker_type,
        String tracker_description, String tracker_advanced_description) {
        try {
            // Passes this suite along with the tracker details; any exception is rethrown wrapped
            // in a RuntimeException, so callers face no checked exception.
            return SipCoreFilterOps.getInstance()
                .getServerConcurrencyTracker(tracker_id, tracker_type,
                    tracker_description, tracker_advanced_description,
                    this);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ODCNodeType getModuleNodeType() {
        return odc.webModule;
    }

    public RequestMapper createRequestMapper() {
        return new MyRequestMapper();
    }

    private class MyRequestMapper implements RequestMapper {
        /**
         * The list holds cluster entries in the order first seen; the array is a copy rebuilt from
         * it on each new cluster and is what lookups and selectClusters walk.
         */
        private List clusterInfoList = new ArrayList();

        private ClusterInfo[] clusterInfo = new ClusterInfo[0];

        public boolean addModule(ODCNode clusterNode, ODCNode moduleNode)
            throws Exception {
            String sipExpr = getSipExpr(moduleNode);
            // A null pattern property marks a module that is not SIP, and an empty one a SIP
            // module with nothing to match; both return false without touching any cluster entry.
            if (sipExpr == null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "SIP: not a SIP module: " + moduleNode.getPath());
                return false;
            }

            if (sipExpr.equals("")) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "SIP: module does not have a pattern");
                return false;
            }
            ClusterInfo clusterInfo = getClusterInfo(OdrUtil.getPath(clusterNode), sipExpr);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "SIP: added SIP module " + moduleNode.getPath() + " for cluster " + clusterNode.getPath());
            // Called for every accepted module, so a cluster with several SIP modules is passed to
            // the publisher once per module.
            UcfEndpointPublisher.odrAddCluster(clusterInfo.path);
            return true;
        }

        public String selectClusters(XdServiceContextImpl xdc)
            throws Exception {

            if (tc.isDebugEnabled())
                Tr.debug(tc, "SIP: selectClusters for " + xdc);

            StringBuffer buffer = null;
            String first = null;

            ProxyServiceContext psc = xdc.getProxyServiceContext();
            // Clusters are tested in the order first listed: for matches A and C out of A, B, C
            // the result is "A,C", a single match returns its path without a buffer, and no match
            // returns null.
            for (int i = 0; i < clusterInfo.length; i++) {
                ClusterInfo ci = clusterInfo[i];
                if (ci.expr.getBoolean(psc)) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "SIP: cluster match for " + ci.path + "; expr: " + ci.expr);
                    if (first == null) {
                        first = ci.path;
                    } else {
                        if (buffer == null) {
                            buffer = new StringBuffer();
                            buffer.append(first);
                        }
                        buffer.append(",").append(ci.path);
                    }
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "SIP: cluster mismatch for " + ci.path + "; expr: " + ci.expr);
                }
            }

            if (buffer != null) return buffer.toString();

            if (first == null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "SIP: no match for " + psc);
            }

            return first;
        }

        // the cluster's entry with the module's pattern added; a new cluster is listed once its pattern parsed
        private ClusterInfo getClusterInfo(String path, String sipExpr)
            throws Exception {
            // Linear search by path; an existing cluster has the pattern merged in place, so the
            // array is left as it is.
            for (int i = 0; i < clusterInfo.length; i++) {
                if (path.equals(clusterInfo[i].path)) {
                    clusterInfo[i].addExpr(sipExpr);
                    return clusterInfo[i];
                }
            }

            ClusterInfo rc = new ClusterInfo(path);
            rc.addExpr(sipExpr);
            clusterInfoList.add(rc);
            clusterInfo = (ClusterInfo[]) clusterInfoList.toArray(new ClusterInfo[0]);
            return rc;
        }

        private String getSipExpr(ODCNode node)
            throws Exception {
            return (String) node.getProperty(odc.sipXmlExpression);
        }

        private class ClusterInfo {
            public final String path;
            public String exprStr = null;
            public BooleanExpression expr = null;

            public ClusterInfo(String path) {
                this.path = path;
            }

            public void addExpr(String expr)
                throws Exception {
                StringBuffer buffer = new StringBuffer();
                // With earlier patterns present the new one is joined by " OR ", so "a" then "b"
                // gives "a OR b"; an empty new pattern leaves the text unchanged.
                if (exprStr != null) {
                    buffer.append(exprStr);
                    if (expr.length() > 0) buffer.append(" OR ");
                }
                buffer.append(expr);
                // The combined text is parsed before exprStr is updated, so if parsing throws,
                // both fields keep their old values and a new cluster is never listed.
                this.expr = Protocols.SIP.createBooleanExpression(buffer.toString());
                this.exprStr = buffer.toString();
                if (tc.isDebugEnabled()) {
                    // Here expr is the method parameter, which shadows the field, so the trace
                    // shows only the newly added pattern.
                    Tr.debug(tc, "SIP: ClusterInfo: path=" + path + "; expr=" + expr);
                }
            }
        }
    }

}
