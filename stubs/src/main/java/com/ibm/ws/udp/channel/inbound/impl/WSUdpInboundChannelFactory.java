/* Stand-in for the factory of WebSphere's inbound UDP channel (com.ibm.ws.udp.channel.inbound.impl): the factory type a
 * channel definition names, so that the SIP proxy's UDP chains can be told from its others. */
package com.ibm.ws.udp.channel.inbound.impl;

public class WSUdpInboundChannelFactory {
}
