/* Stand-in for WebSphere's SIP URI (com.ibm.wsspi.sip.channel.protocol.SIPUri): a URI such as
 * sip:user@host:port;param=value?header=value split into its base (scheme, user, host and port) and its parameters.
 * A name-addr ("name" <uri>;...) is read as the URI between its angle brackets. */
package com.ibm.wsspi.sip.channel.protocol;

public class SIPUri {
    private final String baseSIPUri;
    private final String additionalParms;

    private SIPUri(String baseSIPUri, String additionalParms) {
        this.baseSIPUri = baseSIPUri;
        this.additionalParms = additionalParms;
    }

    public static SIPUri createSIPUri(String uri) {
        if (uri == null) throw new IllegalArgumentException("null SIP URI");
        String s = uri.trim();
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0) throw new IllegalArgumentException("unbalanced '<' in " + uri);
            s = s.substring(lt + 1, gt).trim();
        }
        int colon = s.indexOf(':');
        if (colon <= 0) throw new IllegalArgumentException("no scheme in SIP URI " + uri);
        int question = s.indexOf('?');
        String noHeaders = (question < 0) ? s : s.substring(0, question);
        // parameters follow the host part, which follows any user part
        int at = noHeaders.lastIndexOf('@');
        int semi = noHeaders.indexOf(';', at < 0 ? colon : at);
        if (semi < 0) return new SIPUri(noHeaders, "");
        return new SIPUri(noHeaders.substring(0, semi), noHeaders.substring(semi));
    }

    // scheme, user and host[:port], without parameters or headers
    public String getBaseSIPUri() {
        return baseSIPUri;
    }

    // the ";name=value..." parameters, or "" when there are none
    public String getAdditionalParms() {
        return additionalParms;
    }

    public String toString() {
        return baseSIPUri + additionalParms;
    }
}
