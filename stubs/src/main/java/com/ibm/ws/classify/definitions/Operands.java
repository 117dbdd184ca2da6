/* Stand-in for WebSphere's classification operand names (com.ibm.ws.classify.definitions.Operands): the names rules
 * use for the HTTP operands (registered by com.ibm.ws.classify.expr's HttpLanguageInitializer) and the SIP operands. An operand with a
 * parameter is written name$parameter, e.g. header$Host, cookie$JSESSIONID, xpath$'/order/item'. */
package com.ibm.ws.classify.definitions;

public final class Operands {
    // HTTP
    public static final String VIRTUAL_HOST = "virtualhost";
    public static final String VIRTUAL_PORT = "virtualport";
    public static final String HTTP_URI = "uri";
    public static final String UID = "uid";                      // uid$realm
    public static final String GIDS = "groups";                  // groups$realm
    public static final String ROLES = "roles";                  // roles$realm
    public static final String HTTP_QUERY_PARM = "queryparm";    // queryparm$name
    public static final String HTTP_HEADER = "header";           // header$name
    public static final String HTTP_COOKIE = "cookie";           // cookie$name
    public static final String HTTP_MIME_TYPE = "mimetype";
    public static final String HTTP_METHOD = "method";
    public static final String CLIENT_HOST = "clienthost";
    public static final String CLIENT_IPV4 = "clientipv4";
    public static final String CLIENT_IPV6 = "clientipv6";
    public static final String SERVER_HOST = "serverhost";
    public static final String SERVER_IPV4 = "serveripv4";
    public static final String SERVER_IPV6 = "serveripv6";
    public static final String PORT = "port";
    public static final String PROTOCOL = "protocol";
    public static final String VIRTUAL_PORTAL = "virtualportal";
    public static final String XPATH_EXPR_STR = "xpath";         // xpath$'expression'[$'namespaces']

    // SIP (names of the sip.xml pattern variables)
    public static final String SIP_METHOD = "request.method";
    public static final String SIP_REQUEST_URI = "request.uri";
    public static final String SIP_REQUEST_URI_SCHEME = "request.uri.scheme";
    public static final String SIP_REQUEST_URI_USER = "request.uri.user";
    public static final String SIP_REQUEST_URI_HOST = "request.uri.host";

    private Operands() {
    }
}
