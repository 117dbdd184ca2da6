package com.ibm.ws.odr.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.odr.OdrTestHost;
import com.ibm.ws.odr.sip.ucf.UcfEndpointPublisher;
import com.ibm.ws.proxy.util.sip.SipProxyEndpointInfo;
import com.ibm.ws.runtime.workloadcontroller.IWorkloadRegulator;
import com.ibm.ws.runtime.workloadcontroller.WorkloadController;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.ClusterService;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * odr1 publishes its SIP end points for a SIP cluster through the cluster service - as a member of the cluster's
 * SipProxy cluster its UDP, TCP and TLS addresses, and for the cluster the addresses its clients reach (the UDP
 * sprayer of proxy-settings.xml, else its own end point) - and leaves those clusters when the server quiesces.
 */
public class UcfEndpointPublisherTest {
    private final ClusterService clusters = ClusterServiceFactory.getClusterService();

    /**
     * The properties are copied first, so the identity passed in keeps its own.
     */
    private Identity with(Identity id, String name, String value) {
        Map props = new HashMap(id.getProperties());
        props.put(name, value);
        return clusters.getIdentity(props);
    }

    /**
     * Member data is a serialized Java object; null when nothing is published under that dataId.
     */
    private Object memberData(Identity member, String dataId) throws Exception {
        byte[] data = clusters.getMemberScopedData(with(member, "dataId", dataId));
        return data == null ? null : new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
    }

    /**
     * Cluster data is text, decoded in the platform default charset; null when absent.
     */
    private String clusterData(Identity cluster, String dataId) {
        byte[] data = ClusterManagementFactory.getClusterManagement().getClusterScopedData(cluster, with(cluster, "dataId", dataId));
        return data == null ? null : new String(data);
    }

    @Test
    public void theEndPointsArePublishedForASipClusterAndCleanedOnQuiesce() throws Exception {
        OdrTestHost.boot();
        // the host reports the proxy's TLS chain up (the sample's odr1 has UDP and TCP on 5060)
        SipProxyEndpointInfo.setTLSEndpointInfo(new SipProxyEndpointInfo("localhost", 5061));
        Identity odr1 = IdentityMapping.getClusterMemberIdentity("odrCell", "odrNode", "odr1");
        // The SipProxy cluster is the SIP cluster's identity with TYPE=SipProxy added.
        Identity sipProxy = with(IdentityMapping.getClusterIdentityFromClusterName("odrCell", "sipCluster"), "TYPE", "SipProxy");

        UcfEndpointPublisher.odrAddCluster("odrCell/sipCluster");
        UcfEndpointPublisher.odrAddCluster("odrCell/sipCluster"); // once only
        // The single-element list shows that the repeated add did not join odr1 twice.
        assertEquals(Arrays.asList(odr1), Arrays.asList(clusters.getMemberIdentities(sipProxy)));
        assertEquals(Arrays.asList(new InetSocketAddress("localhost", 5060)), memberData(odr1, "UDPAddress"));
        assertEquals(Arrays.asList(new InetSocketAddress("localhost", 5060)), memberData(odr1, "TCPAddress"));
        assertEquals(Arrays.asList(new InetSocketAddress("localhost", 5061)), memberData(odr1, "TLSAddress"));
        // UDP clients reach the sprayer of proxy-settings.xml; TCP and TLS fall back to odr1's own
        // end points.
        assertEquals("sip.odrcell.example.com:5060", clusterData(sipProxy, "netDispatchAddressUDP"));
        assertEquals("localhost:5060", clusterData(sipProxy, "netDispatchAddressTCP"));
        assertEquals("localhost:5061", clusterData(sipProxy, "netDispatchAddressTLS"));

        // a cluster the cell does not define gets nothing
        UcfEndpointPublisher.odrAddCluster("odrCell/noSuchCluster");
        Identity none = with(IdentityMapping.getClusterIdentityFromClusterName("odrCell", "noSuchCluster"), "TYPE", "SipProxy");
        assertEquals(0, clusters.getMemberIdentities(none).length);
        assertNull(clusterData(none, "netDispatchAddressUDP"));

        // Nothing is asserted for this form; the call must simply not throw.
        UcfEndpointPublisher.odrAddCluster("sipCluster"); // without its cell: the cell of this process

        // the server stops: its SIP regulator, registered with the workload controller, cleans up at once
        List<IWorkloadRegulator> regulators = Arrays.asList(WorkloadController.getRegulators());
        assertTrue(regulators.contains(SipOdrWorkloadRegulator.getInstance()));
        // quiesce returns false while MinOdrQuiesceTimeMs has not passed, yet the SipProxy
        // membership is already gone.
        assertFalse("MinOdrQuiesceTimeMs not over", SipOdrWorkloadRegulator.getInstance().quiesce());
        assertEquals(0, clusters.getMemberIdentities(sipProxy).length);
    }
}
