/* Stand-in for the host's SIP classification operands (com.ibm.ws.classify.definitions): the request method and the
 * Request-URI with its scheme, user and host, read from the SIP message of the SIP proxy service context that the
 * ODR evaluates its rules on. */
package com.ibm.ws.classify.definitions;

import com.ibm.ws.expr.CommonLanguageInitializer;
import com.ibm.wsspi.expr.EvaluationContext;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.expr.core.StringExpression;
import com.ibm.wsspi.expr.operand.OperandContext;
import com.ibm.wsspi.expr.operand.StringOperand;

import com.ibm.wsspi.proxy.filter.sip.SipProxyServiceContext;
import com.ibm.wsspi.sip.channel.SIPMessage;

import java.nio.charset.StandardCharsets;

public class SipLanguageInitializer extends CommonLanguageInitializer {
    private static final int METHOD = 0, URI = 1, SCHEME = 2, USER = 3, HOST = 4;

    public void initializeLanguage(Language language) throws Exception {
        register(language, Operands.SIP_METHOD, METHOD);
        register(language, Operands.SIP_REQUEST_URI, URI);
        register(language, Operands.SIP_REQUEST_URI_SCHEME, SCHEME);
        register(language, Operands.SIP_REQUEST_URI_USER, USER);
        register(language, Operands.SIP_REQUEST_URI_HOST, HOST);
        super.initializeLanguage(language);
    }

    private static void register(Language language, String name, final int what) {
        language.registerOperand(new StringOperand(name) {
            protected StringExpression createStringExpression(OperandContext operandContext) {
                return new StringExpression(operandContext) {
                    public String evaluate(EvaluationContext context) throws Exception {
                        return read(context.getObject(), what);
                    }
                };
            }
        });
    }

    static String read(Object target, int what) throws Exception {
        SIPMessage message = ((SipProxyServiceContext) target).getMessage();
        if (what == METHOD)
            return message.getMethod();
        if (!message.isRequest())
            return null;
        String uri = new String(message.getSecondToken(), StandardCharsets.UTF_8);
        if (what == URI)
            return uri;
        int colon = uri.indexOf(':');
        if (colon < 0)
            return null;
        if (what == SCHEME)
            return uri.substring(0, colon);
        String rest = uri.substring(colon + 1);
        int at = rest.indexOf('@');
        if (what == USER)
            return at < 0 ? null : rest.substring(0, at);
        String host = rest.substring(at + 1);
        int end = host.startsWith("[") ? host.indexOf(']') + 1 : indexOfAny(host, ":;?");
        return end <= 0 ? host : host.substring(0, end);
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++)
            if (chars.indexOf(s.charAt(i)) >= 0)
                return i;
        return -1;
    }
}
