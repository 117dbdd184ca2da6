/* Stand-in for WebSphere XD's DWLM target selector (com.ibm.ws.xd.dwlm.client.XDTargetSelectorImpl): the host's HTTP
 * step of dynamic workload management. selectTarget asks the ODR (loaded by name, through
 * com.ibm.wsspi.odr.OdrManagerFactory) for the HTTP service and routing rules' actions of the request, carries the
 * service action's transaction class and the permitted cluster into the request's XD context
 * (OdrManager.getXdServiceContext(wlmCtx)), and for a permit picks a member of the first permitted cluster that has
 * one: a server of the ODC cluster that is started (or has no state), not in maintenance mode (unless the action is a
 * ...MM one), of weight > 0 (unset counts 1) and with an active transport of the request's scheme; members in smooth
 * weighted round robin order, each put to the ODR's admission control. getServer keeps the per-server views (XDTargetServerImpl). */
package com.ibm.ws.xd.dwlm.client;

import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.wsspi.dwlm.client.TargetSelector;
import com.ibm.wsspi.http.channel.HttpConstants;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XDTargetSelectorImpl implements TargetSelector {
    private static final String ODR_MANAGER_FACTORY = "com.ibm.wsspi.odr.OdrManagerFactory";
    private static final String ODR_MANAGER = "com.ibm.wsspi.odr.OdrManager";
    private static final String RULE_MGR = "com.ibm.wsspi.odr.rule.RuleMgr";
    private static final String ROUTE_ACTION = "com.ibm.wsspi.odr.rule.RouteAction";
    private static final String SLA_ACTION = "com.ibm.wsspi.odr.rule.SlaAction";
    private static final String ADMISSION_CONTROL = "com.ibm.wsspi.odr.AdmissionControl";
    private static final String XD_SERVICE_CONTEXT = "com.ibm.wsspi.odr.XdServiceContext";

    private final Map<String, XDTargetServerImpl> servers = new HashMap<String, XDTargetServerImpl>();
    // smooth weighted round robin: current weight of each server path, per cluster path
    private final Map<String, Map<String, Integer>> currentWeights = new HashMap<String, Map<String, Integer>>();

    public XDTargetSelectorImpl() {
    }

    // the view of this ODC server, the same one for the same path
    public synchronized XDTargetServerImpl getServer(ODCNode serverNode) {
        XDTargetServerImpl s = servers.get(serverNode.getPath());
        if (s == null) {
            s = new XDTargetServerImpl(serverNode);
            servers.put(serverNode.getPath(), s);
        } else if (s.getServerNode() != serverNode) {
            s.setServerNode(serverNode);
        }
        return s;
    }

    // the host's HTTP step for one request: the chosen server (its end point set on ctx), or null - then ctx holds the
    // route action to answer with (reject, redirect, local resource), an error status, or no action at all
    public XDTargetServerImpl selectTarget(XDDWLMClientServiceContextImpl ctx) throws Exception {
        Object mgr = call(ODR_MANAGER_FACTORY, null, "getManager", new Class[0]);
        Object rules = call(ODR_MANAGER, mgr, "getHttpInstance", new Class[0]);

        Object sla = call(RULE_MGR, rules, "getHttpSlaAction", new Class[] { Object.class }, ctx);
        if (sla != null) {
            ctx.setTransactionClassNode((ODCNode) call(SLA_ACTION, sla, "getTransactionClassNode", new Class[0]));
        }

        Object route = call(RULE_MGR, rules, "getHttpRouteAction", new Class[] { Object.class }, ctx);
        if (route == null || ((Integer) call(ROUTE_ACTION, route, "getType", new Class[0])).intValue() != 0) {
            ctx.setXdServiceContext(xdServiceContext(mgr, ctx));
            return null;
        }

        String[] specs = (String[]) call(ROUTE_ACTION, route, "getClusterSpecs", new Class[0]);
        boolean maintMode = ((Boolean) call(ROUTE_ACTION, route, "isMaintMode", new Class[0])).booleanValue();
        List<ODCNode> clusters = findClusters(specs);
        if (clusters.isEmpty()) {
            ctx.setXdServiceContext(xdServiceContext(mgr, ctx));
            ctx.setStatusCode(HttpConstants.STATUS_UNAVAILABLE);
            return null;
        }

        String protocol = ctx.getHttpProxyServiceContext().getRequest().getScheme();
        boolean rejected = false;
        for (ODCNode cluster : clusters) {
            ctx.setClusterNode(cluster);
            Object xdCtx = xdServiceContext(mgr, ctx);
            ctx.setXdServiceContext(xdCtx);
            for (ODCNode server : orderMembers(cluster, maintMode, protocol)) {
                XDTargetServerImpl target = getServer(server);
                Object ac = call(ODR_MANAGER, mgr, "getAdmissionControl",
                    new Class[] { ODCNode.class, ODCNode.class }, server, cluster);
                boolean admit = ((Boolean) call(ADMISSION_CONTROL, ac, "shouldAdmit",
                    new Class[] { load(XD_SERVICE_CONTEXT) }, xdCtx)).booleanValue();
                target.countAdmission(admit);
                if (admit) {
                    ctx.setTarget(target, target.getEndPoint(protocol));
                    return target;
                }
                rejected = true;
            }
        }

        ctx.setClusterNode(clusters.get(0));
        Object xdCtx = xdServiceContext(mgr, ctx);
        ctx.setXdServiceContext(xdCtx);
        if (rejected) {
            ctx.setStatusCode((StatusCodes) call(ODR_MANAGER, mgr, "getHttpOverloadErrorCode", new Class[0]));
            call(ODR_MANAGER, mgr, "triggerMemoryOverloadNotification",
                new Class[] { load(XD_SERVICE_CONTEXT) }, xdCtx);
        } else {
            ctx.setStatusCode(HttpConstants.STATUS_UNAVAILABLE);
        }
        return null;
    }

    private static Object xdServiceContext(Object mgr, XDDWLMClientServiceContextImpl ctx) throws Exception {
        return call(ODR_MANAGER, mgr, "getXdServiceContext", new Class[] { Object.class }, ctx);
    }

    // the ODC clusters of the specs "cluster=<cell>/<cluster>" or "cluster=<cluster>" (this cell) that exist
    private static List<ODCNode> findClusters(String[] specs) {
        XDODCHelper odc = XDODCHelper.getXdInstance();
        ODCNode root = TargetTree.getTree().getRoot();
        List<ODCNode> clusters = new ArrayList<ODCNode>();
        for (int i = 0; i < specs.length; i++) {
            String[] nv = specs[i].trim().split("=", 2);
            if (nv.length != 2 || !nv[0].trim().equalsIgnoreCase("cluster")) {
                throw new IllegalArgumentException("unsupported HTTP cluster spec: " + specs[i]);
            }
            String name = nv[1].trim();
            int slash = name.indexOf('/');
            String cellName = (slash < 0) ? AdminServiceFactory.getAdminService().getCellName()
                                          : name.substring(0, slash);
            ODCNode cell = root.getChild(odc.cell, cellName);
            ODCNode cluster = (cell == null) ? null : cell.getChild(odc.cluster, name.substring(slash + 1));
            if (cluster != null) clusters.add(cluster);
        }
        return clusters;
    }

    // the selectable members, best first by smooth weighted round robin (the first one is charged for its turn)
    private synchronized List<ODCNode> orderMembers(ODCNode cluster, boolean maintMode, String protocol) {
        XDODCHelper odc = XDODCHelper.getXdInstance();
        Map<String, Integer> current = currentWeights.get(cluster.getPath());
        if (current == null) {
            current = new HashMap<String, Integer>();
            currentWeights.put(cluster.getPath(), current);
        }
        List<ODCNode> members = new ArrayList<ODCNode>();
        int total = 0;
        ODCNode[] servers = cluster.getNodes(odc.server);
        for (int i = 0; i < servers.length; i++) {
            ODCNode s = servers[i];
            Object w = s.getProperty(odc.serverWeight);
            int weight = (w == null) ? 1 : ((Integer) w).intValue();
            Object state = s.getProperty(odc.serverState);
            if (weight <= 0 || (state != null && !"STARTED".equals(state))) continue;
            if (!maintMode && (inMaintenance(s.getProperty(odc.serverMaintenanceMode))
                               || inMaintenance(s.getParent().getProperty(odc.nodeMaintenanceMode)))) continue;
            if (getServer(s).getEndPoint(protocol) == null) continue;
            Integer cur = current.get(s.getPath());
            int c = ((cur == null) ? 0 : cur.intValue()) + weight;
            current.put(s.getPath(), Integer.valueOf(c));
            int at = 0;
            while (at < members.size() && current.get(members.get(at).getPath()).intValue() >= c) at++;
            members.add(at, s);
            total += weight;
        }
        if (!members.isEmpty()) {
            String best = members.get(0).getPath();
            current.put(best, Integer.valueOf(current.get(best).intValue() - total));
        }
        return members;
    }

    private static boolean inMaintenance(Object mode) {
        return mode != null && !"false".equals(mode);
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = XDTargetSelectorImpl.class.getClassLoader();
        return Class.forName(name, true, loader);
    }

    // calls a method of a project interface, loaded by name
    private static Object call(String type, Object target, String method, Class[] types, Object... args)
            throws Exception {
        Method m = load(type).getMethod(method, types);
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Exception) throw (Exception) t;
            if (t instanceof Error) throw (Error) t;
            throw e;
        }
    }
}
