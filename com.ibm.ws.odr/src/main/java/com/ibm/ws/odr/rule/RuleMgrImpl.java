/*
 * Builds and serves the classification rule sets of one protocol suite: routing rules whose
 * results are RouteActionImpl objects, and service-policy rules whose results are SlaActionImpl
 * objects. Each inner Policy knows where its rules.xml sits in the cell configuration and how to
 * turn a match action string into a result. buildRules reads that file, orders its match rules by
 * ascending priority and appends them to a Rules object from the suite's classification language;
 * non-HTTP suites also get a trailing default rule. The getters evaluate a rule set against a
 * proxy service context and record the chosen action on that context. As a config change listener,
 * the class replaces a rule set whenever its rules.xml is reported modified.
 */
package com.ibm.ws.odr.rule;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.websphere.models.config.workclass.MatchRule;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.management.service.ConfigChangeListener;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.util.TrUtil;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.ws.xd.dwlm.client.XDDWLMClientServiceContextImpl;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.expr.Rules;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.odr.rule.RouteAction;
import com.ibm.wsspi.odr.rule.RuleMgr;
import com.ibm.wsspi.odr.rule.SlaAction;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implementation of the RuleMgr interface for routing and service policy rules.
 */
public class RuleMgrImpl implements RuleMgr, ConfigChangeListener {
    private static final TraceComponent tc = TrUtil.register(RuleMgrImpl.class);

    /**
     * Supplies the empty Rules object that each build fills.
     */
    private Language language;
    private Policy routingPolicy;
    private Policy slaPolicy;
    /**
     * Runs during construction; if the was.repository.root property is missing, the
     * RuntimeException from getConfigRoot stops the object from being created.
     */
    private String configRoot = getConfigRoot();

    /**
     * Volatile because configChanged replaces these references while request threads read them;
     * each build completes before its reference is assigned.
     */
    private volatile Rules routingRules = null;
    private volatile Rules slaRules = null;

    /**
     * Create a new RuleMgrImpl object and build the routing and service rules
     * from the configuration repository.
     * <p>
     * @param protocolSuite the ProtocolSuite for which the rules apply
     */
    public RuleMgrImpl(ProtocolSuite protocolSuite) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "RuleMgrImpl constructor - " + protocolSuite);

        this.language = protocolSuite.getClassificationLanguage();

        // The policy name ("routing" or "service") becomes part of the rules.xml path, and
        // createResult decides which action class each rule yields.
        routingPolicy = new Policy("routing", protocolSuite) {
            public Object createResult(String action) throws Exception {
                return new RouteActionImpl(action, protocolSuite);
            }
        };

        slaPolicy = new Policy("service", protocolSuite) {
            public Object createResult(String action) throws Exception {
                return new SlaActionImpl(action);
            }
        };

        // Both sets are built before the listener is registered, so an exception here leaves the
        // constructor before any listener is added.
        buildRules();

        Admin adminSvc = (Admin) WsServiceRegistry.getService(this, Admin.class);
        // Without the Admin service no listener is added, and the rules are rebuilt only through
        // buildRules() or the lazy checks in the getters.
        if (adminSvc != null) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "add config change listener");
            adminSvc.addConfigChangeListener(this);
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "could not addConfigChangeListener");
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "RuleMgrImpl constructor - " + protocolSuite);
    }

    public void buildRules() throws Exception {
        // Routing is built first; if it throws, the service rules are not rebuilt.
        routingRules = buildRules(routingPolicy);
        slaRules = buildRules(slaPolicy);
    }

    public RouteAction getRouteAction(XdServiceContextImpl ctx) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getRouteAction");
        // Double-checked initialization: the null test is repeated under the policy's lock so only
        // one thread builds, and the volatile field publishes the result.
        if (routingRules == null) { // lazy initialization
            synchronized (routingPolicy) {
                if (routingRules == null) {
                    routingRules = buildRules(routingPolicy);
                }
            }
        }
        // The returned object is the createResult value of the rule that matched this context's
        // proxy service context.
        RouteAction routeAction = (RouteAction) routingRules.getValue(ctx.getProxyServiceContext());
        // The action is stored on the context as well as returned.
        ctx.setRouteAction(routeAction);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getRouteAction", routeAction);
        return routeAction;
    }

    public SlaAction getSlaAction(XdServiceContextImpl ctx) throws Exception {
        if (slaRules == null) { // lazy initialization
            synchronized (slaPolicy) {
                if (slaRules == null) {
                    slaRules = buildRules(slaPolicy);
                }
            }
        }
        SlaAction slaAction = (SlaAction) slaRules.getValue(ctx.getProxyServiceContext());
        ctx.setSlaAction(slaAction);
        return slaAction;
    }

    public RouteAction getHttpRouteAction(Object serviceContext) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getHttpRouteAction", serviceContext);
        // Any other context type fails here with a ClassCastException.
        XDDWLMClientServiceContextImpl wlmServiceContext = (XDDWLMClientServiceContextImpl) serviceContext;

        if (routingRules == null) { // lazy initialization
            synchronized (routingPolicy) {
                if (routingRules == null) {
                    routingRules = buildRules(routingPolicy);
                }
            }
        }

        // HTTP callers are evaluated against the HTTP proxy service context held by the
        // workload-management context.
        RouteAction routeAction = (RouteAction) routingRules.getValue(wlmServiceContext.getHttpProxyServiceContext());
        wlmServiceContext.setRouteAction(routeAction);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getHttpRouteAction", routeAction);
        return routeAction;

    }

    public SlaAction getHttpSlaAction(Object serviceContext) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getHttpSlaAction", serviceContext);
        XDDWLMClientServiceContextImpl wlmServiceContext = (XDDWLMClientServiceContextImpl) serviceContext;

        if (slaRules == null) { // lazy initialization
            synchronized (slaPolicy) {
                if (slaRules == null) {
                    slaRules = buildRules(slaPolicy);
                }
            }
        }

        SlaAction slaAction = (SlaAction) slaRules.getValue(wlmServiceContext.getHttpProxyServiceContext());
        wlmServiceContext.setSlaAction(slaAction);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getHttpSlaAction", slaAction);
        return slaAction;
    }

    public void configChanged(ConfigRepositoryEvent repositoryEvent) {
        try {
            // Listen for changes to the rule files. When a change
            // is detected, rebuild the corresponding rules.
            ConfigChangeNotifier[] notifiers = repositoryEvent.getChanges();

            // Only MODIFIED notifications are acted on; rule files that are added or removed are
            // ignored.
            for (int i = 0; i < notifiers.length; ++i) {
                ConfigChangeNotifier notifier = notifiers[i];
                if (notifier.getChangeType() == ConfigChangeNotifier.MODIFIED) {
                    String uri = notifier.getUri();
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "RuleMgrImpl detected change to " + uri);

                    // Event URIs carry a "cells/" prefix that the policy path lacks. For example
                    // the path "c1/clusters/x/rules/routing_SIP_serverRequest/rules.xml" matches
                    // the URI "cells/c1/clusters/x/rules/routing_SIP_serverRequest/rules.xml".
                    if (uri.equals("cells/" + routingPolicy.getRulesXmlPath())) {
                        // If the build throws, the field keeps the previous rule set because
                        // assignment happens only after a successful return.
                        routingRules = buildRules(routingPolicy);
                    } else if (uri.equals("cells/" + slaPolicy.getRulesXmlPath())) {
                        slaRules = buildRules(slaPolicy);
                    }
                }
            }
        } catch (Exception e) {
            // Checked exceptions, including a failure to compute a rules path, are rethrown
            // unchecked from the listener.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the current routing rules.
     */
    public Rules getRoutingRules() {
        return routingRules;
    }

    /**
     * Returns the current service policy rules.
     */
    public Rules getSlaRules() {
        return slaRules;
    }

    private Rules buildRules(final Policy policy) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "buildRules - " + policy);

        // A new empty Rules is returned when the file is absent, so callers receive no rules
        // rather than an exception.
        Rules rules = language.createRules();

        try {
            // Match rules sorted by ascending priority.
            LinkedList matchRules = new LinkedList();

            // A fresh repository is built through reflection on every build, with null cell, node
            // and server names.
            Repository repos = getRepository(null, null, null);
            com.ibm.websphere.models.config.rules.Rules rulesXml = null;
            try {
                // The rule set is the first content object of the cell-scoped rules.xml resource.
                rulesXml = (com.ibm.websphere.models.config.rules.Rules) repos.getConfigRoot().getResource(ConfigRoot.CELL, policy.getRulesXmlPath()).getContents().get(0);
            } catch (FileNotFoundException fnf) {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "buildRules - no rules, rules.xml not found for " + policy);
                // A missing file returns an empty set without the default rule that non-HTTP
                // suites otherwise get.
                return rules;
            }

            for (Iterator it = rulesXml.getMatchRules().iterator(); it.hasNext();) {

                MatchRule matchRule = (MatchRule) it.next();

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "rule: expr=" + matchRule.getMatchExpression() + ", action=" + matchRule.getMatchAction());

                // Find the insertion index: after every rule whose priority is not
                // greater than the current rule's priority.
                int i = 0;
                // Stable insertion sort: the new rule goes after every entry of equal or lower
                // priority. For priorities 5, 1, 5 the list grows as [5], then [1,5], then
                // [1,5,5], with the second 5 after the first.
                for (Iterator iter = matchRules.iterator(); iter.hasNext();) {

                    MatchRule entry = (MatchRule) iter.next();
                    if (matchRule.getPriority() < entry.getPriority())
                        break;
                    ++i;
                }

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "rule: priority=" + matchRule.getPriority() + ", index=" + i);

                matchRules.add(i, matchRule);
            }

            // Append the sorted match rules to the expression rules.
            for (Iterator iter = matchRules.iterator(); iter.hasNext();) {
                MatchRule entry = (MatchRule) iter.next();
                // createResult parses each action string, so a malformed action throws and aborts
                // the whole build.
                rules.appendRule(entry.getMatchExpression(), policy.createResult(entry.getMatchAction()));
            }

            String protocolSuiteName = policy.protocolSuite.getProtocolSuiteName();
            if (!protocolSuiteName.equalsIgnoreCase("http")) {
                // Non-HTTP suites get a trailing default rule with no expression.
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "sip rules default action expr=" + rulesXml.getMatchAction());
                // The default comes from the rules element's own match action and is appended
                // after all sorted rules with a null expression.
                rules.appendRule(null, policy.createResult(rulesXml.getMatchAction()));
            }
        } catch (FileNotFoundException fnf) {
            // A FileNotFoundException raised outside the initial read is only logged, and the
            // rules appended so far are returned.
            TrUtil.warning(fnf, this, "buildRules", tc);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "buildRules - " + policy);
        return rules;
    }

    // Construct a new Repository object via reflection.
    private Repository getRepository(String cellName, String nodeName, String serverName) throws Exception {

        // The repository class is loaded by name and built with its five-String constructor. The
        // first argument is the class's public static DEFAULT_APPLICATION_TYPE value, followed by
        // the config root and the cell, node and server names.
        Class cls = Class.forName("com.ibm.ws.runtime.service.RepositoryImpl");
        Constructor ctor = cls.getConstructor(new Class[] { String.class, String.class, String.class, String.class, String.class });
        Field field = cls.getField("DEFAULT_APPLICATION_TYPE");
        String applicationType = (String) field.get(null);
        return (Repository) ctor.newInstance(new Object[] { applicationType, configRoot, cellName, nodeName, serverName });
    }

    private String getConfigRoot() {
        // Read once, through the field initializer of each instance.
        String root = System.getProperty("was.repository.root");
        if (root == null)
            throw new RuntimeException("was.repository.root not set");
        return root;
    }

    private abstract class Policy {

        private final String policyName; // "routing" or "service"
        protected final ProtocolSuite protocolSuite;
        /**
         * Cached after the first successful computation; a failed computation leaves it null, so
         * the next call retries.
         */
        private String rulesXmlPath = null;

        public Policy(String policyName, ProtocolSuite protocolSuite) {
            this.policyName = policyName;
            this.protocolSuite = protocolSuite;
            this.rulesXmlPath = null; // lazily initialized
        }

        public String getRulesXmlPath() throws Exception {
            if (rulesXmlPath == null) {
                rulesXmlPath = makeRulesXmlPath();
            }
            return rulesXmlPath;
        }

        private String makeRulesXmlPath() throws Exception {
            ODCNode myServer = TargetTree.getMyServer();
            if (myServer == null)
                throw new Exception("unable to get my server from ODC; check for ODC initialization failure");
            XDODCHelper odc = XDODCHelper.getXdInstance();
            // The ODC lookups throw descriptive exceptions when this server or its cluster cannot
            // be found.
            ODCNode myCluster = myServer.getNode(odc.cluster);
            if (myCluster == null)
                throw new Exception("unable to get my cluster from ODC");
            String type = (String) myCluster.getProperty(odc.clusterType);

            AdminService adminService = AdminServiceFactory.getAdminService();
            StringBuffer sb = new StringBuffer();
            // The suffix combines the policy and suite names, for example
            // "/rules/routing_SIP_serverRequest/rules.xml".
            sb.append("/rules/").append(policyName).append("_").append(protocolSuite.getProtocolSuiteName()).append("_serverRequest/rules.xml");
            String suffix = sb.toString();
            String rulesPath;
            // A single-server cluster keeps its rules under the node and server, for example
            // "cell1/nodes/n1/servers/s1/rules/...". Any other cluster uses
            // "cell1/clusters/<cluster>/rules/...".
            if (type.equals("single-server")) {
                rulesPath = adminService.getCellName() + "/nodes/" + adminService.getNodeName() + "/servers/" + adminService.getProcessName() + suffix;
            } else {
                rulesPath = adminService.getCellName() + "/clusters/" + myCluster.getName() + suffix;
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "rulesPath=" + rulesPath);
            return rulesPath;
        }

        public abstract Object createResult(String action) throws Exception;

        public String toString() {
            return policyName;
        }
    }
}
