/* Stand-in for WebSphere's HTTP response (com.ibm.wsspi.http.channel.HttpResponseMessage): status line and headers of
 * a response read from its text; filters set headers on it. */
package com.ibm.wsspi.http.channel;

public class HttpResponseMessage extends HttpBaseMessage {
    private final int statusCode;

    // head: status line and headers
    public HttpResponseMessage(String head) {
        super(head);
        String[] tokens = getFirstLine().split("\\s+", 3);
        if (tokens.length < 2 || !tokens[0].startsWith("HTTP/")) {
            throw new IllegalArgumentException("malformed status line: " + getFirstLine());
        }
        try {
            statusCode = Integer.parseInt(tokens[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("malformed status line: " + getFirstLine());
        }
    }

    public int getStatusCodeAsInt() {
        return statusCode;
    }
}
