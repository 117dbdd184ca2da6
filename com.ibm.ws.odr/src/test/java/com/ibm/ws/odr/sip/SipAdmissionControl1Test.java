/*
 * Boots odr1 from an edited copy of the sample and finds both application servers in the ODC
 * target tree. It then sets their serverMaxImportanceLevel before each of two TCP INVITEs, so the
 * same admission path must admit the first and answer the second with 480.
 */
package com.ibm.ws.odr.sip;

import static com.ibm.ws.odr.sip.Sip.TCP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odr.OdrTestHost;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.proxy.filter.sip.SipFilterStatusCode;

import java.io.File;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * odr1 started with admission control AC1 (a copy of the sample with memoryOverloadController 5.1): a SIP
 * request is admitted while its servers' serverMaxImportanceLevel is 100, answered with the overload code at 0.
 */
public class SipAdmissionControl1Test {
    /**
     * As a class rule the folder is created once before the test and deleted after it, so the
     * edited copy never touches the shared sample.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theOdrStartsWithAc1AndAdmitsByTheServersImportanceLevel() throws Exception {
        File copy = OdrTestHost.copySample(tmp.getRoot());
        OdrTestHost.write(copy, "cells/odrCell/cell.xml", "value=\"5.5\"", "value=\"5.1\"");
        OdrTestHost.boot(copy);

        XDODCHelper odc = XDODCHelper.getXdInstance();
        ODCNode cell = TargetTree.getTree().getRoot().getChild(odc.cell, OdrTestHost.CELL);
        // Both servers get the same level, so the result does not depend on which one the ODR
        // picks for the INVITE.
        ODCNode[] servers = { cell.getChild(odc.node, "node1").getChild(odc.server, "server1"),
            cell.getChild(odc.node, "node2").getChild(odc.server, "server2") };
        for (ODCNode server : servers) server.setProperty(odc.serverMaxImportanceLevel, Integer.valueOf(100));
        assertSame(SipFilterStatusCode.STATUS_FILTER_SUCCESS, OdrTestHost.deliver(Sip.invite(TCP, "ac1-1@client.example.com")));
        for (ODCNode server : servers) server.setProperty(odc.serverMaxImportanceLevel, Integer.valueOf(0));
        // getOrdinal turns the returned filter status into the SIP response code that is compared.
        assertEquals("sip.overload.error of server.xml", 480, OdrTestHost.deliver(Sip.invite(TCP, "ac1-2@client.example.com")).getOrdinal());
    }
}
