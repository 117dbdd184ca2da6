/* Stand-in for the start-up of a WebSphere server process: it sets the process identity (system properties), builds
 * the ODC's view of the cell from the configuration repository (nodes and servers from each node's serverindex.xml,
 * clusters from clusters/<name>/cluster.xml, transaction and service classes from servicepolicy.xml), declares the
 * clusters to the cluster service (SIP containers ready), and registers this process's services (an application server's
 * web container; an ODR's proxy filter manager, channels and proxy configuration). */
package com.ibm.ws.runtime;

import com.ibm.ws.management.service.Admin;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.proxy.util.sip.SipProxyEndpointInfo;
import com.ibm.ws.udp.channel.inbound.impl.WSUdpInboundChannelFactory;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.webcontainer.WebContainerService;
import com.ibm.ws.xd.odc.XDODCHelper;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.channel.framework.FlowType;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.ClusterMemberService;
import com.ibm.wsspi.cluster.ClusterService;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.hamanager.corestack.CoreStack;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.proxy.config.ProxyConfig;
import com.ibm.wsspi.proxy.config.ProxyConfigService;
import com.ibm.wsspi.proxy.config.sip.SipProxyConfig;
import com.ibm.wsspi.proxy.config.sip.SipRoutingRule;
import com.ibm.wsspi.proxy.config.sip.SipSprayer;
import com.ibm.wsspi.proxy.filter.FilterManagerService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * boot looks up the server's entry in its node's serverindex.xml before setting anything, so an
 * unknown server leaves the identity properties unchanged. It fills the target tree only when the
 * cell is not yet there, so a second boot in the same process reuses the first view of the cell,
 * and it registers services last. loadCell first makes each server its own single-server cluster;
 * for each cluster.xml member it then removes that placeholder and links the server to the real
 * cluster. On an ODR, the one PROXY_SIP_ADDRESS port backs both the UDP and the TCP SIP chains.
 */
public class ServerRuntime {
    private static final XDODCHelper odc = XDODCHelper.getXDInstance();

    /**
     * Boots this process as server serverName of node nodeName in the cell of the repository; settings already set
     * (was.xd.enabled, was.process.type, was.proxy.*.enabled) are kept.
     */
    public static synchronized void boot(File repositoryRoot, String cellName, String nodeName, String serverName)
            throws Exception {
        File cellDir = new File(repositoryRoot, "cells/" + cellName);
        Element entry = serverEntry(cellDir, nodeName, serverName);
        if (entry == null) throw new IllegalArgumentException("no server " + nodeName + "/" + serverName + " in " + cellDir);
        String serverType = entry.getAttribute("serverType");
        System.setProperty("was.repository.root", repositoryRoot.getPath());
        System.setProperty("was.cell.name", cellName);
        System.setProperty("was.node.name", nodeName);
        System.setProperty("was.server.name", serverName);
        System.setProperty("was.server.type", serverType);
        setDefault("was.process.type", "ManagedProcess");
        setDefault("was.xd.enabled", "true");
        if (TargetTree.getTree().getRoot().getChild(odc.cell, cellName) == null) loadCell(cellDir);
        registerServices(cellDir, nodeName, serverType, entry);
    }

    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null) System.setProperty(name, value);
    }

    private static Element serverEntry(File cellDir, String nodeName, String serverName) throws Exception {
        NodeList entries = read(new File(cellDir, "nodes/" + nodeName + "/serverindex.xml")).getElementsByTagName("serverEntries");
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            if (e.getAttribute("serverName").equals(serverName)) return e;
        }
        return null;
    }

    // ---- the ODC cell

    private static void loadCell(File cellDir) throws Exception {
        ClusterService clusterService = ClusterServiceFactory.getClusterService();
        ODCNode cell = TargetTree.getTree().getRoot().addChild(odc.cell, cellDir.getName());
        File[] nodeDirs = new File(cellDir, "nodes").listFiles();
        for (int i = 0; nodeDirs != null && i < nodeDirs.length; i++) {
            File index = new File(nodeDirs[i], "serverindex.xml");
            if (!index.exists()) continue;
            Element serverIndex = read(index);
            ODCNode node = cell.addChild(odc.node, nodeDirs[i].getName());
            node.setProperty(odc.nodeMaintenanceMode, "false");
            NodeList entries = serverIndex.getElementsByTagName("serverEntries");
            for (int j = 0; j < entries.getLength(); j++) {
                Element entry = (Element) entries.item(j);
                ODCNode server = node.addChild(odc.server, entry.getAttribute("serverName"));
                server.setProperty(odc.serverType, entry.getAttribute("serverType"));
                server.setProperty(odc.serverState, "STARTED");
                server.setProperty(odc.serverWeight, Integer.valueOf(1));
                server.setProperty(odc.serverMaintenanceMode, "false");
                addTransports(server, serverIndex.getAttribute("hostName"), entry);
                ODCNode single = cell.addChild(odc.cluster, node.getName() + ":" + server.getName());
                single.setProperty(odc.clusterType, "single-server");
                server.link(single);
            }
        }
        File[] clusterDirs = new File(cellDir, "clusters").listFiles();
        for (int i = 0; clusterDirs != null && i < clusterDirs.length; i++) {
            Element clusterXml = read(new File(clusterDirs[i], "cluster.xml"));
            ODCNode cluster = cell.addChild(odc.cluster, clusterXml.getAttribute("name"));
            cluster.setProperty(odc.clusterType, "static");
            cluster.setProperty(odc.clusterIsReal, Boolean.TRUE);
            Identity clusterId = clusterService.defineCluster(cell.getName(), cluster.getName());
            NodeList members = clusterXml.getElementsByTagName("members");
            for (int j = 0; j < members.getLength(); j++) {
                Element member = (Element) members.item(j);
                ODCNode server = cell.getChild(odc.node, member.getAttribute("nodeName")).getChild(odc.server, member.getAttribute("memberName"));
                ODCNode single = server.getNode(odc.cluster);
                server.unlink(single);
                single.remove();
                server.link(cluster);
                if (member.hasAttribute("weight")) server.setProperty(odc.serverWeight, Integer.valueOf(member.getAttribute("weight")));
                Identity memberId = clusterService.addClusterMember(clusterId, member.getAttribute("nodeName"), server.getName());
                if (server.getChild(odc.transport, "SIP_DEFAULTHOST") != null)
                    ClusterManagementFactory.getClusterManagement().addAttribute(memberId, "SIP_CONTAINER_READY");
            }
        }
        File policy = new File(cellDir, "servicepolicy.xml");
        if (policy.exists()) loadServicePolicy(cell, read(policy));
    }

    // the end points of an application server, as transports holding their channel chains
    private static void addTransports(ODCNode server, String host, Element entry) throws Exception {
        NodeList endPoints = entry.getElementsByTagName("specialEndpoints");
        for (int i = 0; i < endPoints.getLength(); i++) {
            Element e = (Element) endPoints.item(i);
            String name = e.getAttribute("endPointName");
            String[] protocols = name.equals("SIP_DEFAULTHOST") ? new String[] { "sipu", "sip" }
                : name.equals("SIP_DEFAULTHOST_SECURE") ? new String[] { "sips" }
                : name.equals("WC_defaulthost") ? new String[] { "http" }
                : name.equals("WC_defaulthost_secure") ? new String[] { "https" } : null;
            if (protocols == null) continue;
            int port = Integer.parseInt(((Element) e.getElementsByTagName("endPoint").item(0)).getAttribute("port"));
            ODCNode transport = server.addChild(odc.transport, name);
            for (int j = 0; j < protocols.length; j++) {
                String chainName = name + "_" + protocols[j];
                ODCNode chain = transport.addChild(odc.channelChain, chainName);
                chain.setProperty(odc.channelChainCFEndpoint, endPoint(chainName, host, port, protocols[j]));
            }
            transport.setProperty(odc.transportIsActive, Boolean.TRUE);
        }
    }

    private static CFEndPoint endPoint(String chainName, String host, int port, String protocol) throws Exception {
        return new CFEndPoint(chainName, InetAddress.getByName(host), port, protocol, protocol.endsWith("s"), false);
    }

    // serviceClasses (with their goal importance) and the transaction classes mapped to them
    private static void loadServicePolicy(ODCNode cell, Element policy) throws Exception {
        NodeList classes = policy.getElementsByTagName("serviceClasses");
        for (int i = 0; i < classes.getLength(); i++) {
            Element sc = (Element) classes.item(i);
            ODCNode svccls = cell.addChild(odc.svccls, sc.getAttribute("name"));
            svccls.addChild(odc.svcgoal, sc.getAttribute("goal")).setProperty(odc.svcgoalImportance, Integer.valueOf(sc.getAttribute("importance")));
            NodeList tcs = sc.getElementsByTagName("transactionClasses");
            for (int j = 0; j < tcs.getLength(); j++) cell.addChild(odc.txcls, ((Element) tcs.item(j)).getAttribute("name")).link(svccls);
        }
    }

    // ---- the services of this process

    private static void registerServices(File cellDir, String nodeName, String serverType, Element entry) throws Exception {
        WsServiceRegistry.addService(Admin.class, new Admin());
        WsServiceRegistry.addService(CoreStack.class, new CoreStack());
        WsServiceRegistry.addService(ClusterMemberService.class, new ClusterMemberService());
        if (serverType.equals("APPLICATION_SERVER")) WsServiceRegistry.addService(WebContainerService.class, new WebContainerService());
        if (!serverType.equals("ONDEMAND_ROUTER")) return;
        setDefault("was.proxy.http.enabled", "true");
        setDefault("was.proxy.sip.enabled", "true");
        WsServiceRegistry.addService(FilterManagerService.class, new FilterManagerService());
        ChannelFrameworkService cfs = new ChannelFrameworkService();
        cfs.setDefaultThreadPool(new WSThreadPool(new ThreadPool(Integer.getInteger("was.threadpool.max", 50).intValue())));
        String host = read(new File(cellDir, "nodes/" + nodeName + "/serverindex.xml")).getAttribute("hostName");
        NodeList endPoints = entry.getElementsByTagName("specialEndpoints");
        for (int i = 0; i < endPoints.getLength(); i++) {
            Element e = (Element) endPoints.item(i);
            int port = Integer.parseInt(((Element) e.getElementsByTagName("endPoint").item(0)).getAttribute("port"));
            if (e.getAttribute("endPointName").equals("PROXY_SIP_ADDRESS")) {
                addChain(cfs, "UDP_SIP_PROXY_CHAIN", WSUdpInboundChannelFactory.class, host, port, "sipu");
                addChain(cfs, "TCP_SIP_PROXY_CHAIN", null, host, port, "sip");
                SipProxyEndpointInfo.setUDPEndpointInfo(new SipProxyEndpointInfo(host, port));
                SipProxyEndpointInfo.setUDPServerEndpointInfo(new SipProxyEndpointInfo(host, port));
                SipProxyEndpointInfo.setTCPEndpointInfo(new SipProxyEndpointInfo(host, port));
            } else if (e.getAttribute("endPointName").equals("PROXY_HTTP_ADDRESS")) {
                addChain(cfs, "PROXY_HTTP_CHAIN", null, host, port, "http");
            }
        }
        WsServiceRegistry.addService(ChannelFrameworkService.class, cfs);
        Element sprayer = (Element) read(new File(cellDir, "nodes/" + nodeName + "/servers/" + System.getProperty("was.server.name")
            + "/proxy-settings.xml")).getElementsByTagName("udpSprayer").item(0);
        SipSprayer udp = sprayer == null ? null : new SipSprayer(sprayer.getAttribute("host"), Integer.parseInt(sprayer.getAttribute("port")));
        WsServiceRegistry.addService(ProxyConfigService.class,
            new ProxyConfigService(new ProxyConfig(new SipProxyConfig(null, new SipRoutingRule[0], udp, null, null))));
    }

    // an inbound chain of the proxy; its SIP chains form the group of the SIP proxy's inbound channel
    private static void addChain(ChannelFrameworkService cfs, String name, Class factory, String host, int port, String protocol)
            throws Exception {
        Map properties = new HashMap();
        properties.put("hostname", host);
        properties.put("port", String.valueOf(port));
        ChainData chain = new ChainData(name, FlowType.INBOUND, new ChannelData[] { new ChannelData(name, factory == null ? Object.class : factory, properties) });
        cfs.addChain(protocol.startsWith("sip") ? "com.ibm.ws.proxy.channel.sip.WSSipProxyInboundChannelFactory" : null, chain,
            endPoint(name, host, port, protocol));
    }

    private static Element read(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }
}
