/* Stand-in for WebSphere's HTTP request (com.ibm.wsspi.http.channel.HttpRequestMessage): method, request URI, query
 * parameters, headers, cookies, MIME type and scheme of a request read from its text. */
package com.ibm.wsspi.http.channel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

public class HttpRequestMessage extends HttpBaseMessage {
    private final String method;
    private final String requestURI;
    private final String queryString;
    private final String scheme;
    private Map<String, String[]> parameters;

    // head: request line and headers; connectionScheme: that of the connection ("http" or "https"), unless the request line
    // holds an absolute URI
    public HttpRequestMessage(String head, String connectionScheme) {
        super(head);
        String[] tokens = getFirstLine().split("\\s+");
        if (tokens.length != 3 || !tokens[2].startsWith("HTTP/")) {
            throw new IllegalArgumentException("malformed request line: " + getFirstLine());
        }
        method = tokens[0];
        String target = tokens[1];
        int schemeEnd = target.indexOf("://");
        if (schemeEnd > 0 && target.indexOf('/') > schemeEnd) {
            scheme = target.substring(0, schemeEnd).toLowerCase();
            int pathStart = target.indexOf('/', schemeEnd + 3);
            target = (pathStart < 0) ? "/" : target.substring(pathStart);
        } else {
            scheme = connectionScheme;
        }
        int q = target.indexOf('?');
        requestURI = (q < 0) ? target : target.substring(0, q);
        queryString = (q < 0) ? null : target.substring(q + 1);
    }

    public String getMethod() {
        return method;
    }

    // the path of the request target, without the query
    public String getRequestURI() {
        return requestURI;
    }

    public String getScheme() {
        return scheme;
    }

    // query parameters, decoded; each name maps to all its values
    public synchronized Map getParameterMap() {
        if (parameters == null) {
            Map<String, List<String>> lists = new HashMap<String, List<String>>();
            if (queryString != null) {
                String[] pairs = queryString.split("&");
                for (int i = 0; i < pairs.length; i++) {
                    if (pairs[i].length() == 0) continue;
                    int eq = pairs[i].indexOf('=');
                    String name = decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq));
                    String value = (eq < 0) ? "" : decode(pairs[i].substring(eq + 1));
                    List<String> values = lists.get(name);
                    if (values == null) lists.put(name, values = new ArrayList<String>());
                    values.add(value);
                }
            }
            parameters = new HashMap<String, String[]>();
            for (Map.Entry<String, List<String>> e : lists.entrySet()) {
                parameters.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
            }
        }
        return parameters;
    }

    // the first cookie of that name in the Cookie headers, or null
    public Cookie getCookie(String name) {
        for (String header : getHeaderValues("Cookie")) {
            String[] pairs = header.split("[;,]");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq <= 0) continue;
                if (!pairs[i].substring(0, eq).trim().equals(name)) continue;
                String value = pairs[i].substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                try {
                    return new Cookie(name, value);
                } catch (IllegalArgumentException e) {
                    return null; // not a valid cookie name
                }
            }
        }
        return null;
    }

    // the Content-Type without its parameters, or null
    public String getMIMEType() {
        String type = getHeaderAsString("Content-Type");
        if (type == null) return null;
        int semi = type.indexOf(';');
        return (semi < 0 ? type : type.substring(0, semi)).trim();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s; // malformed escape: keep as sent
        }
    }
}
