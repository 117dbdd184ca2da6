/*
 * Describes a routing target for one channel framework end point, using the cell, node and server
 * names taken from the given Odr. It also keeps that Odr, the cluster view manager singleton and
 * that manager's channel framework service.
 */
package com.ibm.ws.odr.sip.route;

import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.route.XdTargetDescriptor;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChannelFramework;

public class OdrTargetDescriptor extends XdTargetDescriptor {

    // Get the logger to use with this class.
    private static final TraceComponent tc = TrUtil.register(OdrTargetDescriptor.class);

    private final Odr odr;
    private final OdrClusterViewMgr mgr;
    private final ChannelFramework cf;

    public OdrTargetDescriptor(Odr odr, CFEndPoint ep) throws Exception {
        super(odr.cellName, odr.nodeName, odr.serverName, ep);
        this.odr = odr;
        // This is the shared singleton, so its channel framework service is looked up once here
        // and held for the descriptor's life.
        mgr = OdrClusterViewMgr.getInstance();
        cf = mgr.getChannelFrameworkService();
    }

}
