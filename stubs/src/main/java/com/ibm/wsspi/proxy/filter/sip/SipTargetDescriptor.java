/* Stand-in for WebSphere's SIP target descriptor (com.ibm.wsspi.proxy.filter.sip.SipTargetDescriptor): a target
 * descriptor that also tells the SIP proxy the remote host and port to send to, over which transport (0 UDP, 1 TCP,
 * 2 TLS), and the local SIP end point to send from. */
package com.ibm.wsspi.proxy.filter.sip;

import com.ibm.wsspi.dwlm.client.TargetDescriptor;

public interface SipTargetDescriptor extends TargetDescriptor {
    String getRemoteHostname();

    int getRemotePort();

    int getTransportType();

    String getLocalHostname();

    int getLocalPort();
}
