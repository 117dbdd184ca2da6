package com.ibm.ws.odr.sip.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.sip.channel.SIPMessage;
import com.ibm.wsspi.sip.channel.exception.InvalidSIPNameAddrException;
import com.ibm.wsspi.sip.channel.protocol.NameAddr;
import com.ibm.wsspi.sip.channel.protocol.RouteHeader;
import com.ibm.wsspi.sip.channel.protocol.SIPUri;

import java.io.UnsupportedEncodingException;

public class SipUtil {
    private static final TraceComponent tc = TrUtil.register(SipUtil.class);

    //For botsh the URI and the TO tag these have the form name followed by an equals sign
    //and a value which cannot contain an underscore
    //and then an underscore that introduces the unique identifier.
    //For SIP it is unexpected that there would be 
    //more than one instance of the name or for underscores to occur as part of the value
    private static String ibmappid = "ibmappid="; //looks after the deployed application name
    private static String ibmsid = "ibmsid="; //looks after the server name
    private static String uriDelimiter = "_"; //this is the separator between the value and the unique id

    /**
     * Returns the text between "ibmsid=" (or, failing that, "ibmappid=") and the next underscore
     * in the routing address. Returns null when neither name is present, when no underscore
     * follows the value, or when the address cannot be decoded or parsed. For example
     * "sip:host;ibmsid=srv1_ab12" gives "srv1".
     */
    public static String getLogicalServerName(SIPMessage sipMessage, boolean isFromBase) {
        //The default return is a null string
        String logicalServerName = null;
        try {
            String routingAddress = determineRouteAddress(sipMessage, isFromBase);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "****  Routing Address = " + routingAddress);
            // ibmsid is checked first, so when both names occur the server name wins over the
            // application name.
            int ibmsidIndex = routingAddress.indexOf(ibmsid);
            if (ibmsidIndex != -1) {
                //We have found the signature for the ibmsid - so dealing with a server name
                ibmsidIndex += ibmsid.length();
                // A value with no trailing underscore yields null rather than the rest of the
                // string.
                int finalDelimiterIndex = routingAddress.indexOf(uriDelimiter, ibmsidIndex);
                if (finalDelimiterIndex != -1)
                    logicalServerName = routingAddress.substring(ibmsidIndex, finalDelimiterIndex);
            } else {
                //Dealing with an application name
                int ibmappidIndex = routingAddress.indexOf(ibmappid);
                if (ibmappidIndex != -1) {
                    //We have found the signature for the ibmappid - so dealing with an application name
                    ibmappidIndex += ibmappid.length();
                    int finalDelimiterIndex = routingAddress.indexOf(uriDelimiter, ibmappidIndex);
                    if (finalDelimiterIndex != -1)
                        logicalServerName = routingAddress.substring(ibmappidIndex, finalDelimiterIndex);
                }
            }

            if (tc.isDebugEnabled())
                Tr.debug(tc, "****  Logical Server Name = " + logicalServerName);
        } catch (UnsupportedEncodingException uee) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Caught UnsupportedEncodingException when trying to decode " + sipMessage.getSecondToken() + " from UTF-8. " + uee.getMessage());
        } catch (InvalidSIPNameAddrException nae) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Caught InvalidSIPNameAddrException. " + nae.getMessage());
        }

        return logicalServerName;
    }

    //It determines the routing address actually being used, based on the information in the inbound message
    private static String determineRouteAddress(SIPMessage sipMessage, boolean isFromBase) throws UnsupportedEncodingException, InvalidSIPNameAddrException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "determineRouteAddress");

        String routeAddress = null;
        // Use the token value to determine a route address of local host
        String localHostRouteAddress = new String(sipMessage.getSecondToken(), "UTF-8");

        //This represents the base of the routing address
        //The "Local Host Route Address" gets used in place of the "Base SIP URI" if we can determine an IBM extension that has already occurred
        if (isFromBase) {
            //if on the calling side then can assume no preexisting delta and can proceed
        } else {
            int index = localHostRouteAddress.indexOf(ibmsid);
            if (index != -1) {
                //dealing with routing on a base address  
                routeAddress = localHostRouteAddress;
            } else {
                //check for inbound route address
                index = localHostRouteAddress.indexOf(ibmappid);
                if (index != -1) {
                    //dealing with routing on a base address  
                    routeAddress = localHostRouteAddress;
                } else {
                    //check for first inbound Route header
                    if (sipMessage.getNumberOfHeaderInstances(SIPMessage.HDR_ROUTE) > 0) {
                        // Only the first Route header instance and the first entry of its route
                        // list are used.
                        String routeHeaderValue = sipMessage.retrieveHeaderInUTF8Format(SIPMessage.HDR_ROUTE, 0);
                        RouteHeader routeHeader = RouteHeader.createRouteHeader(routeHeaderValue);
                        routeAddress = ((NameAddr) routeHeader.getRouteList().get(0)).getURI();
                    } else {
                        //no pre existing Route header so isn't adjusted
                        //check for To tag  
                        int toInstances = sipMessage.getNumberOfHeaderInstances(SIPMessage.HDR_TO);
                        if (toInstances > 0) {
                            // The last To header instance is the one examined.
                            String toHeaderDirect = sipMessage.retrieveHeaderInUTF8Format(SIPMessage.HDR_TO, toInstances - 1);
                            NameAddr inboundToHeader = new NameAddr();
                            String toTag = null;
                            try {
                                inboundToHeader.parseHeader(toHeaderDirect);
                                toTag = inboundToHeader.getTagParameter();
                            } catch (InvalidSIPNameAddrException nae) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "Caught InvalidSIPNameAddrException while parsing " + toHeaderDirect);
                            }

                            // This fallback runs when NameAddr parsing failed or found no tag. It
                            // takes everything after "tag=" in the URI's additional parameters,
                            // including any parameters that follow.
                            if (toTag == null) {
                                SIPUri sipUri = SIPUri.createSIPUri(toHeaderDirect);
                                String additionalParms = sipUri.getAdditionalParms();
                                String tagToken = "tag=";
                                int tagIndex = additionalParms.indexOf(tagToken);
                                if (tagIndex != -1) {
                                    //Have TO tag parameter result
                                    toTag = additionalParms.substring(tagIndex + tagToken.length());
                                }
                            }

                            if (toTag != null) {
                                //Have inbound TO tag
                                int trueTagIndex = toTag.indexOf(uriDelimiter, index);
                                if (trueTagIndex != -1) {
                                    //Have a valid (server name) TO tag - so amend the routing address to use ibmsid
                                    routeAddress = new String(ibmsid + toTag.substring(trueTagIndex + 1));
                                }
                            }
                        }
                    }
                }
            }
        }

        if (routeAddress == null) {
            SIPUri inboundRoutingUri = SIPUri.createSIPUri(localHostRouteAddress);
            routeAddress = inboundRoutingUri.getBaseSIPUri();
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "determineRouteAddress");

        return routeAddress;
    }
}
