/* Stand-in for WebSphere's RuleParserException (com.ibm.wsspi.classify): a rule or an operand value was rejected;
 * carries the message key that names the reason. */
package com.ibm.wsspi.classify;

public class RuleParserException extends Exception {
    private final String messageKey;

    public RuleParserException(String message, String messageKey) {
        super(message == null || message.length() == 0 ? messageKey : messageKey + ": " + message);
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
