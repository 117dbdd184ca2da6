/*
 * Parses a colon-separated route action string into one of four decisions, stored as type 0 =
 * permit, 1 = reject, 2 = redirect or 3 = local resource. For non-HTTP suites a PERMIT builds one
 * XdClusterSelector per protocol index, and selectCluster later picks the selector for the
 * context's target protocol. The HTTP suite builds no selectors. Its PERMIT variants keep the raw
 * MCRP string and cluster specs, plus sticky and maintenance-mode flags set by the variant name.
 * REJECT resolves a status code, while REDIRECT and LOCALRESOURCE keep everything after the first
 * colon. httpAction is a separate slot that callers set and read.
 */
package com.ibm.ws.odr.rule;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.classify.RuleManagerConstants;
import com.ibm.ws.odc.util.TrUtil;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.route.XdCluster;
import com.ibm.ws.odr.route.XdClusterSelector;
import com.ibm.ws.odr.util.ProtocolMap;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odr.rule.RouteAction;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;

/**
 * Implementation of the RouteAction rule interface.
 */
public class RouteActionImpl extends RuleManagerConstants implements RouteAction {
    private static final TraceComponent tc = TrUtil.register(RouteActionImpl.class);

    /**
     * Raw action text, returned unchanged by toString.
     */
    private final String action;
    private final ProtocolSuite protocolSuite;
    // 0 = permit, 1 = reject, 2 = redirect, 3 = local resource
    private final int type;
    /**
     * Indexed by ProtocolMap protocol index and sized by ProtocolMap.getNumProtocols(); only a
     * non-HTTP PERMIT fills it, every other case leaves it null.
     */
    private final XdClusterSelector[] clusterSelectors;

    /**
     * Stays at the filter-success value unless a REJECT action replaces it.
     */
    private StatusCodes statusCode = SipFilterStatusCode.STATUS_FILTER_SUCCESS;
    private String redirectURL = null;
    private String localResourcePath = null;
    private boolean sticky = false;
    private boolean maintMode = false;
    /**
     * mcrpString and clusterSpecs are set only by the HTTP PERMIT variants.
     */
    private String mcrpString = null;
    private String[] clusterSpecs = null;

    /**
     * Opaque value held for callers through the getter and setter; nothing else in this class
     * reads it.
     */
    private Object httpAction = null;

    public RouteActionImpl(String action, ProtocolSuite protocolSuite) throws Exception {
        this.action = action;
        this.protocolSuite = protocolSuite;

        String[] items = action.split(":");

        // Case-sensitive comparison: only the exact suite name "HTTP" takes the second branch.
        if (!protocolSuite.getProtocolSuiteName().equals("HTTP")) {
            String type = items[0];
            if (type.equalsIgnoreCase("permit")) {
                // Exactly three items are required (type, MCRP, cluster list), so a cluster list
                // that itself contains a colon is rejected.
                if (items.length != 3)
                    throw new Exception("invalid PERMIT action: '" + action + "'; expected format: 'PERMIT:<MCRP>:<cluster-list>'");
                this.type = 0;
                this.clusterSelectors = new XdClusterSelector[ProtocolMap.getNumProtocols()];
                String clusterExpr = null;
                String[] clusterList = items[2].split(",");
                // A single entry is kept as a list only if it is exactly name=value with name
                // cluster, server or module (any case). For example "cluster=c1" stays a list,
                // while "nodeName='n1'" or "a=b=c" becomes a cluster expression.
                if (clusterList.length == 1) {
                    String[] nvPair = clusterList[0].split("=");
                    String name = nvPair[0];
                    if (nvPair.length != 2 || !(name.equalsIgnoreCase("cluster") || name.equalsIgnoreCase("server") || name.equalsIgnoreCase("module"))) {
                        clusterExpr = items[2];
                        // Clearing the list means each selector receives either an expression or a
                        // list, never both.
                        clusterList = null;
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "found cluster expression=" + clusterExpr);
                    }
                }
                // initialize cluster selectors for each protocol
                for (int i = 0; i < clusterSelectors.length; ++i) {
                    // items[1] is the MCRP text, passed to each selector together with that
                    // protocol's name.
                    clusterSelectors[i] = new XdClusterSelector(ProtocolMap.getProtocolName(i), items[1], clusterExpr, clusterList, protocolSuite);
                }
            } else if (type.equalsIgnoreCase("reject")) {
                if (items.length != 2)
                    throw new Exception("invalid REJECT action: '" + action + "'; expected format: 'REJECT:<status-code>'");
                this.type = 1;
                // A non-numeric code makes parseInt throw NumberFormatException out of the
                // constructor.
                int code = Integer.parseInt(items[1]);
                statusCode = StatusCodes.getByOrdinal(code);
                // When getByOrdinal knows no such code, a custom StatusCodes object is built so
                // the rejection still carries the requested number.
                if (statusCode == null)
                    statusCode = new StatusCodes(code, "Custom status code (" + code + ")", true);
                this.clusterSelectors = null;
            } else if (type.equalsIgnoreCase("redirect")) {
                if (items.length > 4 || items.length < 2) {
                    throw new Exception("invalid REDIRECT action: '" + action + "'; expected format: 'REDIRECT:PROTOCOL://HOST[:80][/URI]'");
                }
                this.type = 2;
                redirectURL = action.substring(action.indexOf(":") + 1);
                this.clusterSelectors = null;
            } else {
                throw new Exception("invalid action type: " + type);
            }

        } else {
            String type = items[0];
            // The HTTP suite never builds selectors, so selectCluster does not serve HTTP actions.
            this.clusterSelectors = null;

            if (type.equalsIgnoreCase("permit")) {
                if (items.length != 3)
                    throw new Exception("invalid PERMIT action: '" + action + "'; expected format: 'PERMIT:<MCRP>:<cluster-list>'");
                this.type = 0;
                mcrpString = items[1];
                // Cluster specs are only split on commas here; each entry is stored as written.
                clusterSpecs = items[2].split(",");
            } else if (type.equalsIgnoreCase("permitMM")) {
                if (items.length != 3)
                    throw new Exception("invalid PERMIT action: '" + action + "'; expected format: 'PERMITMM:<MCRP>:<cluster-list>'");
                this.type = 0;
                mcrpString = items[1];
                clusterSpecs = items[2].split(",");
                maintMode = true;
            } else if (type.equalsIgnoreCase("permitsticky")) {
                if (items.length != 3)
                    throw new Exception("invalid PERMIT action: '" + action + "'; expected format: 'PERMITSTICKY:<MCRP>:<cluster-list>'");
                this.type = 0;
                mcrpString = items[1];
                clusterSpecs = items[2].split(",");
                sticky = true;
            } else if (type.equalsIgnoreCase("permitstickyMM")) {
                if (items.length != 3)
                    throw new Exception("invalid PERMIT action: '" + action + "'; expected format: 'PERMITSTICKYMM:<MCRP>:<cluster-list>'");
                this.type = 0;
                mcrpString = items[1];
                clusterSpecs = items[2].split(",");
                sticky = true;
                maintMode = true;
            } else if (type.equalsIgnoreCase("reject")) {
                if (items.length != 2)
                    throw new Exception("invalid REJECT action: '" + action + "'; expected format: 'REJECT:<status-code>'");
                this.type = 1;
                int code = Integer.parseInt(items[1]);
                statusCode = StatusCodes.getByOrdinal(code);
                if (statusCode == null)
                    statusCode = new StatusCodes(code, "Custom status code (" + code + ")", true);

            } else if (type.equalsIgnoreCase("redirect")) {
                if (items.length > 4 || items.length < 2) {
                    throw new Exception("invalid REDIRECT action: '" + action + "'; expected format: 'REDIRECT:PROTOCOL://HOST[:80][/URI]'");
                }
                this.type = 2;
                redirectURL = action.substring(action.indexOf(":") + 1);

            } else if (type.equalsIgnoreCase("localResource")) {
                // Only a lower bound is checked because a local path may itself contain colons;
                // the path is everything after the first colon.
                if (items.length < 2) {
                    throw new Exception("invalid " + "localResource".toUpperCase() + " action: '" + action + "'; expected format: '" + "localResource".toUpperCase() + ":localpath'");
                }
                this.type = 3;
                localResourcePath = action.substring(action.indexOf(":") + 1);
            } else {
                throw new Exception("invalid action type: " + type);
            }

        }
    }

    public int getType() {
        return type;
    }

    public ProtocolSuite getProtocolSuite() {
        return protocolSuite;
    }

    public XdCluster selectCluster(XdServiceContextImpl ctx) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "selectCluster - ctx=" + ctx);

        // The protocol index chosen for the context selects one entry of clusterSelectors, so this
        // call needs an action built as a non-HTTP PERMIT.
        int protocol = ProtocolMap.getTargetProtocolIndex(ctx);
        if (tc.isDebugEnabled())
            Tr.debug(tc, "clusterSelector=" + clusterSelectors[protocol]);

        // Hand the selector for the target protocol to the context before selecting the cluster.
        ctx.setXdClusterSelector(clusterSelectors[protocol]);
        // The context performs the selection using the selector installed just before, so the two
        // calls must stay in this order.
        XdCluster cluster = ctx.selectXdCluster();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "selectCluster - cluster=" + cluster);
        return cluster;
    }

    public StatusCodes getStatusCode() {
        return statusCode;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public String getLocalResourcePath() {
        return localResourcePath;
    }

    public String toString() {
        return action;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isMaintMode() {
        return maintMode;
    }

    public String[] getClusterSpecs() {
        return clusterSpecs;
    }

    public String getMCRPString() {
        return mcrpString;
    }

    /**
     * Builds the string "(nodeMaintenanceMode = 'false') AND (serverMaintenanceMode = 'false')".
     */
    private static String createDefaultClusterExpr() {
        StringBuffer sb = new StringBuffer();
        sb.append("(").append("nodeMaintenanceMode").append(" = '").append("false").append("') AND ");
        sb.append("(").append("serverMaintenanceMode").append(" = '").append("false").append("')");
        return sb.toString();
    }

    public Object getHttpAction() {
        return httpAction;
    }

    public void setHttpAction(Object httpAction) {
        this.httpAction = httpAction;
    }

}
