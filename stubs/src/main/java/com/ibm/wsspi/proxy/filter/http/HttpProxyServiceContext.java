/* Stand-in for WebSphere's HTTP proxy service context (com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext): one
 * HTTP exchange as the proxy holds it - the request (read from its text), its body buffers and whether the whole body
 * arrived, the virtual host and port asked for (Host header, else the local address), the client and local
 * addresses, whether the client is a trusted plug-in, and the response (set when it arrives) with its body buffers.
 * A response always has its body buffers, one empty buffer when it came without body: response filters append to the
 * last one (the ODR's last response filter adds its debug lines so). */
package com.ibm.wsspi.proxy.filter.http;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.http.channel.HttpRequestMessage;
import com.ibm.wsspi.http.channel.HttpResponseMessage;
import com.ibm.wsspi.proxy.filter.ProxyServiceContext;
import com.ibm.wsspi.util.WsMapFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HttpProxyServiceContext extends ProxyServiceContext {
    private final HttpRequestMessage request;
    private final WsByteBuffer[] requestBody;
    private final InetSocketAddress client;
    private final InetSocketAddress local;
    private final boolean trustedClient;
    private HttpResponseMessage response;
    private WsByteBuffer[] responseBody;

    // wsMapFactory: the filter manager's; requestText: request line, headers, empty line, body; scheme: "http" or
    // "https" for the connection the request came on
    public HttpProxyServiceContext(WsMapFactory wsMapFactory, String requestText, String scheme,
                                   InetSocketAddress client, InetSocketAddress local, boolean trustedClient) {
        super(wsMapFactory);
        String[] parts = splitHeadAndBody(requestText);
        this.request = new HttpRequestMessage(parts[0], scheme);
        this.requestBody = toBuffers(parts[1]);
        this.client = client;
        this.local = local;
        this.trustedClient = trustedClient;
    }

    public HttpRequestMessage getRequest() {
        return request;
    }

    // null when the request has no body
    public WsByteBuffer[] getRequestBodyBuffers() {
        return requestBody;
    }

    // false when Content-Length announces more than arrived, or the body is chunked
    public boolean isRequestBodyComplete() {
        String encoding = request.getHeaderAsString("Transfer-Encoding");
        if (encoding != null && encoding.toLowerCase().indexOf("chunked") >= 0) return false;
        String length = request.getHeaderAsString("Content-Length");
        if (length == null) return true;
        int have = 0;
        if (requestBody != null) {
            for (int i = 0; i < requestBody.length; i++) have += requestBody[i].remaining();
        }
        return have >= Integer.parseInt(length.trim());
    }

    // the host of the Host header, else the local address
    public String getRequestedVirtualHost() {
        String host = request.getHeaderAsString("Host");
        if (host == null) return local.getAddress().getHostAddress();
        host = host.trim();
        int end = host.startsWith("[") ? host.indexOf(']') + 1 : host.indexOf(':');
        return (end <= 0) ? host : host.substring(0, end);
    }

    // the port of the Host header, else the scheme's default port, else the local port
    public int getRequestedVirtualPort() {
        String host = request.getHeaderAsString("Host");
        if (host == null) return local.getPort();
        host = host.trim();
        int colon = host.lastIndexOf(':');
        if (colon > host.lastIndexOf(']')) return Integer.parseInt(host.substring(colon + 1).trim());
        return "https".equalsIgnoreCase(request.getScheme()) ? 443 : 80;
    }

    // true when the request came through a trusted plug-in whose $WSRA/$WSRH headers are honoured
    public boolean isTrustedClient() {
        return trustedClient;
    }

    public InetAddress getClientAddr() {
        return client.getAddress();
    }

    public InetAddress getLocalAddr() {
        return local.getAddress();
    }

    public HttpResponseMessage getResponse() {
        return response;
    }

    // host: the response arrived (status line, headers, empty line, body)
    public void setResponse(String responseText) {
        String[] parts = splitHeadAndBody(responseText);
        response = new HttpResponseMessage(parts[0]);
        responseBody = (parts[1].length() == 0) ? new WsByteBuffer[] { WsByteBuffer.wrap(new byte[0]) } : toBuffers(parts[1]);
    }

    // one empty buffer when the response came without body
    public WsByteBuffer[] getResponseBodyBuffers() {
        return responseBody;
    }

    public String toString() {
        return "HttpProxyServiceContext[" + request.getMethod() + " " + request.getRequestURI() + " from " + client + "]";
    }

    private static String[] splitHeadAndBody(String text) {
        int split = text.indexOf("\r\n\r\n");
        int bodyStart = split + 4;
        int lf = text.indexOf("\n\n");
        if (lf >= 0 && (split < 0 || lf < split)) {
            split = lf;
            bodyStart = lf + 2;
        }
        if (split < 0) return new String[] { text, "" };
        return new String[] { text.substring(0, split), text.substring(bodyStart) };
    }

    private static WsByteBuffer[] toBuffers(String body) {
        if (body.length() == 0) return null;
        return new WsByteBuffer[] { WsByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)) };
    }
}
