/* Stand-in for WebSphere's status codes (com.ibm.wsspi.http.channel.values.StatusCodes): one object per defined HTTP
 * or SIP status code, found by number and compared by identity; codes outside the table are made with the public
 * constructor. The proxy's filters also return StatusCodes objects of their own (see the filter status classes). */
package com.ibm.wsspi.http.channel.values;

import java.util.HashMap;
import java.util.Map;

/**
 * The static table holds one instance per listed code, so getByOrdinal returns the same object
 * each time, and null for an unlisted number such as 299. The constructor ignores its undefined
 * flag. Since equals is not overridden, a separately built new StatusCodes(503, ...) never equals
 * the table's 503 entry.
 */
public class StatusCodes {
    private static final Map<Integer, StatusCodes> defined = new HashMap<Integer, StatusCodes>();

    static {
        // HTTP
        define(100, "Continue");
        define(101, "Switching Protocols");
        define(200, "OK");
        define(201, "Created");
        define(202, "Accepted");
        define(203, "Non-Authoritative Information");
        define(204, "No Content");
        define(205, "Reset Content");
        define(206, "Partial Content");
        define(300, "Multiple Choices");
        define(301, "Moved Permanently");
        define(302, "Found");
        define(303, "See Other");
        define(304, "Not Modified");
        define(305, "Use Proxy");
        define(307, "Temporary Redirect");
        define(400, "Bad Request");
        define(401, "Unauthorized");
        define(402, "Payment Required");
        define(403, "Forbidden");
        define(404, "Not Found");
        define(405, "Method Not Allowed");
        define(406, "Not Acceptable");
        define(407, "Proxy Authentication Required");
        define(408, "Request Timeout");
        define(409, "Conflict");
        define(410, "Gone");
        define(411, "Length Required");
        define(412, "Precondition Failed");
        define(413, "Request Entity Too Large");
        define(414, "Request-URI Too Long");
        define(415, "Unsupported Media Type");
        define(416, "Requested Range Not Satisfiable");
        define(417, "Expectation Failed");
        define(500, "Internal Server Error");
        define(501, "Not Implemented");
        define(502, "Bad Gateway");
        define(503, "Service Unavailable");
        define(504, "Gateway Timeout");
        define(505, "Version Not Supported");
        // SIP only
        define(180, "Ringing");
        define(181, "Call Is Being Forwarded");
        define(182, "Queued");
        define(183, "Session Progress");
        define(380, "Alternative Service");
        define(420, "Bad Extension");
        define(421, "Extension Required");
        define(423, "Interval Too Brief");
        define(480, "Temporarily Unavailable");
        define(481, "Call/Transaction Does Not Exist");
        define(482, "Loop Detected");
        define(483, "Too Many Hops");
        define(484, "Address Incomplete");
        define(485, "Ambiguous");
        define(486, "Busy Here");
        define(487, "Request Terminated");
        define(488, "Not Acceptable Here");
        define(491, "Request Pending");
        define(493, "Undecipherable");
        define(513, "Message Too Large");
        define(600, "Busy Everywhere");
        define(603, "Decline");
        define(604, "Does Not Exist Anywhere");
        define(606, "Not Acceptable");
    }

    private final int code;
    private final String phrase;

    // undefined: true for a code outside the table (callers make custom codes so)
    public StatusCodes(int code, String phrase, boolean undefined) {
        this.code = code;
        this.phrase = phrase;
    }

    private static void define(int code, String phrase) {
        defined.put(code, new StatusCodes(code, phrase, false));
    }

    // the defined code of that number, or null
    public static StatusCodes getByOrdinal(int code) {
        return defined.get(code);
    }

    public int getOrdinal() {
        return code;
    }

    public String getDefaultPhrase() {
        return phrase;
    }

    public String toString() {
        return code + " " + phrase;
    }
}
