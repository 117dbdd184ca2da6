/* Stand-in for WebSphere's CommonLanguageInitializer (com.ibm.ws.expr): the base of the protocol classification
 * language initializers (HTTP, SIP). The grammar and its operators (comparisons, LIKE, IN, AND, OR, NOT) come with
 * every Language (com.ibm.ws.expr.RuleParser), so what the protocol languages share here is the initializer type;
 * a subclass registers its protocol's operands and then calls super.initializeLanguage. */
package com.ibm.ws.expr;

import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.expr.LanguageInitializer;

public class CommonLanguageInitializer implements LanguageInitializer {

    public void initializeLanguage(Language language) throws Exception {
    }
}
