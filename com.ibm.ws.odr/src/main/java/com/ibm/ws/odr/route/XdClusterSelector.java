/*
 * Builds routing targets for one protocol from the cell/cluster topology tree and picks a target
 * cluster for each request. The constructor turns the base expression and cluster specs into two
 * filter expressions, then buildClusters walks the tree and either gathers every matching cluster
 * into one root multi-cluster or, when any spec has type module, feeds the matching clusters'
 * modules into a request mapper. selectCluster uses the root multi-cluster when it is set;
 * otherwise it asks the mapper for a comma-separated list of cell/cluster names and builds and
 * caches one multi-cluster per list. Each topology event reruns buildClusters.
 */
package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.odr.util.OdrUtil;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.expr.core.BooleanExpression;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCTree;
import com.ibm.wsspi.odc.xd.XDODCHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Select between eligible clusters appropriate for a client request
 */
public class XdClusterSelector implements ODCListener {

	private static final TraceComponent tc = TrUtil.register(XdClusterSelector.class);

	private final String protocol;
	private final String algorithm;
	private final String[] clusterSpecs;
	private final ProtocolSuite protocolSuite;
	private final ODCTree tree;
	private final XDODCHelper odc;
	/**
	 * Holds one event type, the edge between a cluster node and the protocol's module node type;
	 * handleEvent is called for it.
	 */
	private final ODCEventType[] interestEvents;
	private final RouteMgr routeMgr;
	/**
	 * Filter for the root cluster and for cached multi-clusters; it differs from clusterExpr only
	 * for wildcard module specs, where it also excludes clusters ending in "-Validation".
	 */
	private final String multiClusterExpr;
	/**
	 * Base for each single cluster's expression, which makeClusterExpr narrows with an exact
	 * cluster match.
	 */
	private final String clusterExpr;
	private final BooleanExpression booleanExpr;

	/**
	 * Keyed by the exact name string from the request mapper, so "a/x,b/y" and "b/y,a/x" get
	 * separate entries; read and written only inside the synchronized getMultiCluster.
	 */
	private final Map<String, XdCluster> multiClusterMap = new HashMap<String, XdCluster>();

	// a module cluster specification requires a request mapper, based on module names
	private boolean createRequestMapper = false;

	// protocolSuite-based request mapper
	private ProtocolSuite.RequestMapper requestMapper = null;

	// single cluster config initialization
	private XdCluster multiCluster = null;

	public XdClusterSelector(String protocol, String algorithm, String baseExpr, String[] clusterSpecs, ProtocolSuite protocolSuite) throws Exception {
		this.protocol = protocol;
		this.algorithm = algorithm;
		this.clusterSpecs = clusterSpecs;
		this.protocolSuite = protocolSuite;
		tree = TargetTree.getTree();
		odc = XDODCHelper.getXdInstance();
		interestEvents = new ODCEventType[] { 
			odc.mgr.findEdgeType(odc.cluster, protocolSuite.getModuleNodeType())
		};
		// Must run before buildClusters: convertClusterSpecToExpression sets createRequestMapper
		// while building the expression, and that flag decides which mode buildClusters sets up.
		this.multiClusterExpr = makeExpr(baseExpr, true);
		this.clusterExpr = makeExpr(baseExpr, false);
		if (tc.isDebugEnabled()) Tr.debug(tc, "multiClusterExpr=" + multiClusterExpr);
		if (tc.isDebugEnabled()) Tr.debug(tc, "clusterExpr=" + clusterExpr);
		// Compiled from multiClusterExpr and shared by the root cluster and every cached
		// multi-cluster as their candidate test.
		this.booleanExpr = Languages.XD_CLUSTER_DEFINITION.createBooleanExpression(multiClusterExpr);
		this.routeMgr = RouteMgr.getInstance();

		buildClusters();
		// Registered only after the first build, so events only ever rebuild an already built
		// selector.
		tree.addListener(this);
	}

	/**
	 * Select a cluster for the given client request
	 */
	public XdCluster selectCluster(XdServiceContextImpl ctx) throws Exception {
		if (tc.isEntryEnabled()) Tr.entry(tc, "selectCluster - ctx=" + ctx + ", this=" + this);
		// Non-null only when no spec has type module; in that case requestMapper stays null.
		if (multiCluster != null) {
			// single cluster config, not using the request mapper
			XdCluster cluster = multiCluster.selectCluster(ctx);
			if (tc.isEntryEnabled()) Tr.exit(tc, "selectCluster - cluster-based selected cluster " + cluster + " for " + ctx);
			return cluster;
		}

		// let the request mapper select the cluster names for this request
		String clusterNames = requestMapper.selectClusters(ctx);
		if (tc.isDebugEnabled()) Tr.debug(tc, "selected cluster names: " + clusterNames);

		if (clusterNames == null) {
			// not a valid cluster selection
			if (tc.isEntryEnabled()) Tr.exit(tc, "selectCluster - no cluster names");
			return null;
		}

		// either create the multi-cluster or get it from the multi-cluster map
		XdCluster multiCluster = getMultiCluster(clusterNames);
		if (multiCluster == null) {
			if (tc.isEntryEnabled()) Tr.exit(tc, "selectCluster - no multi-cluster found");
			return null;
		}

		XdCluster cluster = multiCluster.selectCluster(ctx);

		if (tc.isEntryEnabled()) Tr.exit(tc, "selectCluster - module-based selected cluster " + cluster + " for " + ctx);
		return cluster;
	}

	/**
	 * Using the currently available topology, either create or return an already created multi-cluster
	 * @param clusterNames a list of comma separated cluster names in the form cell/cluster
	 */
	private synchronized XdCluster getMultiCluster(String clusterNames) throws Exception {
		if (tc.isEntryEnabled()) Tr.entry(tc, "getMultiCluster - " + clusterNames);
        // A missing entry means this name list is seen for the first time.
        XdCluster multiCluster = multiClusterMap.get(clusterNames);
		if (multiCluster == null) {
			// first time we have encountered this list of cluster names
			if (tc.isDebugEnabled()) Tr.debug(tc, "begin creating multi-cluster for " + clusterNames);
			multiCluster = new XdCluster(protocol, booleanExpr, algorithm, null, protocolSuite);

			// For "cellA/c1,cellB/c2" this gives two entries, split into (cellA, c1) and (cellB,
			// c2); an entry such as "c1" with no slash throws. Any exception leaves nothing
			// cached, so the next request with the same list tries again.
			String[] cns = clusterNames.split(",");
			for (int i=0; i<cns.length; i++) {
				String[] sa = cns[i].split("/");
				if (sa.length != 2) throw new IllegalArgumentException("invalid cluster name format: '" + cns[i] + "'");
				// Each name must resolve to an existing cell and a cluster under it in the current
				// tree, or building fails with an exception.
				ODCNode cell = TargetTree.getTree().getRoot().getChild(odc.cell, sa[0]);
				if (cell == null) throw new Exception("cell not found: '" + sa[0] + "'");
				ODCNode cluster = cell.getChild(odc.cluster, sa[1]);
				if (cluster == null) throw new Exception("cluster not found: '" + cns[i] + "'");
				String e = makeClusterExpr(cns[i]);
				BooleanExpression be = Languages.XD_CLUSTER_DEFINITION.createBooleanExpression(e);
				XdCluster subCluster = new XdCluster(protocol, be, protocolSuite.getLoadBalanceAlgorithm(), cluster, protocolSuite);
				// Only sub-clusters that also match the multi-cluster filter are added, and the
				// value returned by registerXdCluster is what gets added.
				if (multiCluster.isCandidateMember(subCluster)) {
					multiCluster.addMember(routeMgr.registerXdCluster(subCluster));
				}
			}
			if (tc.isDebugEnabled()) Tr.debug(tc, "end creating multi-cluster for " + clusterNames);
			multiClusterMap.put(clusterNames, multiCluster);
		}
		if (tc.isEntryEnabled()) Tr.exit(tc, "getMultiCluster - " + multiCluster);
		return multiCluster;
	}

	/**
	 * Create the cluster, based on topology in CellTree
	 */
	private void buildClusters() throws Exception {
		if (tc.isEntryEnabled()) Tr.entry(tc, "buildClusters - for " + this);

		// A fresh root is built on every call, so clusters that no longer match drop out on a
		// rebuild.
		XdCluster rootCluster = new XdCluster(protocol, booleanExpr, algorithm, null, protocolSuite);
		ProtocolSuite.RequestMapper reqMapper = null;

		// The mapper is also created again on each rebuild, so module mappings start empty each
		// time.
		if (createRequestMapper) {
			if (tc.isDebugEnabled()) Tr.debug(tc, "creating requestMapper");
			reqMapper = protocolSuite.createRequestMapper();
		}

		// lock down the cell tree while we process the cluster information
		synchronized (tree) {
			ODCNode[] cells = tree.getRoot().getNodes(odc.cell);
			for (int c = 0; c < cells.length; ++c) {
				if (tc.isDebugEnabled()) Tr.debug(tc, "cell=" + cells[c].getPath());
				ODCNode[] clusters = cells[c].getNodes(odc.cluster);
				for (int x = 0; x < clusters.length; ++x) {
					ODCNode cluster = clusters[x];
					if (tc.isDebugEnabled()) Tr.debug(tc, "cluster=" + cluster.getName());
					if ( cluster.getName().equals("null.cluster")) {
						continue;
					}
					// A single-server cluster is skipped when its first server is infrastructure:
					// deployment manager, node agent, middleware agent or on-demand router.
					if (((String)cluster.getProperty(odc.clusterType)).equals("single-server")) {
						ODCNode[] servers = cluster.getNodes(odc.server);
						if (servers != null && servers.length > 0) {
							String serverType = (String)cluster.getNodes(odc.server)[0].getProperty(odc.serverType);
							if (tc.isDebugEnabled()) Tr.debug(tc, "serverType=" + serverType);
							// skip infrastructure servers
							if (serverType.equals("DEPLOYMENT_MANAGER") ||
							    serverType.equals("NODE_AGENT") ||
							    serverType.equals("MIDDLEWARE_AGENT") ||
							    serverType.equals("ONDEMAND_ROUTER")) {
								continue;
							}
						}
					}
					String clusterName = OdrUtil.getPath(cluster);
					String e = makeClusterExpr(clusterName);
					BooleanExpression be = Languages.XD_CLUSTER_DEFINITION.createBooleanExpression(e);
					if (tc.isDebugEnabled()) Tr.debug(tc, "cluster=" + clusterName + ", expr=" + be);
					// The cluster's expression is clusterExpr AND cluster = '<path>', so
					// isCandidateMember compares it against the root's broader filter.
					XdCluster c1 = new XdCluster(protocol, be, protocolSuite.getLoadBalanceAlgorithm(), cluster, protocolSuite);
					if (rootCluster.isCandidateMember(c1)) {
						if (tc.isDebugEnabled()) Tr.debug(tc, clusterName + " is candidate member");

						// only candidate members are registered; non-candidates are picked up
						// on a later topology change through the listener
						c1 = routeMgr.registerXdCluster(c1);

						// In module mode the candidate cluster is registered but not added to the
						// root; its modules go to the mapper, which later returns cluster names
						// for getMultiCluster.
						if (reqMapper != null) {
							ODCNode[] modules = cluster.getNodes(protocolSuite.getModuleNodeType());
							for (int m = 0; m < modules.length; ++m) {
								if (tc.isDebugEnabled()) Tr.debug(tc, "addModule cluster=" + cluster.getPath() + ", module=" + modules[m]);
                                reqMapper.addModule(cluster, modules[m]);
        							}
						} else {
							if (tc.isDebugEnabled()) Tr.debug(tc, "multicluster.addMember mc=" + rootCluster + ", cluster=" + c1);
							rootCluster.addMember(c1);
						}
					} else {
						if (tc.isDebugEnabled()) Tr.debug(tc, clusterName + " is NOT candidate member");
					}
				}
			}
		}

		// Only one of the two fields is set, and only after the loop, so selectCluster sees the
		// previous state until a rebuild finishes.
		if (reqMapper != null) {
			requestMapper = reqMapper;
		} else {
			multiCluster = rootCluster;
		}

		if (tc.isEntryEnabled()) Tr.exit(tc, "buildClusters - for " + this);
	}

	/**
	 * Example: baseExpr null, protocol "http", specs {"cluster=c*"} gives "(protocol = 'http')AND
	 * (serverMaintenanceMode = 'false') AND  (cluster like 'c*')". With two specs, each is wrapped
	 * in parentheses and they are joined with OR; with null specs only the protocol test remains.
	 */
	private String makeExpr(String baseExpr, boolean isForMulti) throws Exception {
		StringBuffer sb = new StringBuffer();
		if (baseExpr != null) sb.append("(").append(baseExpr).append(") AND ");
		sb.append("(protocol = '").append(protocol).append("')");
		if (clusterSpecs != null) {
			sb.append("AND (serverMaintenanceMode = 'false') AND  (");
			for (int i=0; i<clusterSpecs.length; i++) {
				if (i>0) sb.append(" OR ");
				if (clusterSpecs.length>1) sb.append("(");
				sb.append(convertClusterSpecToExpression(clusterSpecs[i], isForMulti));
				if (clusterSpecs.length>1) sb.append(")");
			}
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Example: clusterName "cellA/c1" appends " AND (cluster = 'cellA/c1')" to clusterExpr.
	 */
	private String makeClusterExpr(String clusterName) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(clusterExpr);
		sb.append(" AND (cluster = '").append(clusterName).append("')");
		return sb.toString();
	}

	/**
	 * The spec must split on "=" into exactly two parts, so "cluster=a=b" or "cluster" throws; the
	 * type is matched ignoring case.
	 */
	private String convertClusterSpecToExpression(String clusterSpec, boolean isForMulti) throws Exception {
		String[] sa = clusterSpec.split("=");
		if (sa.length != 2) throw new Exception("invalid cluster specification format: '" + clusterSpec + "'; expecting '<type>=<info>");
		String type = sa[0];
		String info = sa[1];
		if (type.equalsIgnoreCase("cluster")) {
			return "cluster like '" + info + "'";
		} else if (type.equalsIgnoreCase("server")) {
			return "server like '" + info + "'";
		} else if (type.equalsIgnoreCase("module")) {
			// Set as a side effect while the expression is built, which switches buildClusters
			// into request-mapper mode.
			createRequestMapper = true;
			sa = info.split("/");
			boolean containsWildCard = sa.length >= 3 && sa[2].equals("*");
			// when we look for matching clusters for a multi-cluster, omit the validation clusters
			if (containsWildCard && isForMulti) {
				return "(modules containsMatch '" + info +"') AND (NOT cluster LIKE '%-Validation')";
			}
			return "modules containsMatch '" + info +"'";
		} else {
			throw new Exception("invalid cluster specification type: '" + type + "'; expecting 'cluster', 'server', or 'module'");
		}
	}

	public ODCEventType[] interestEventTypes() {
		return interestEvents;
	}

	/**
	 * The event's contents are ignored; any relevant change causes a full rebuild of the clusters
	 * and of the mapper or root.
	 */
	public void handleEvent(ODCEvent event) throws Exception {
		buildClusters();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("protocol=").append(protocol);
		sb.append(", algorithm=").append(algorithm);
		if (clusterSpecs != null) {
			for (int i=0; i<clusterSpecs.length; i++) {
				sb.append(", spec=").append(clusterSpecs[i]);
			}
		}
		return sb.toString();
	}
}
