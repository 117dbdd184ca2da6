/* Stand-in for WebSphere's LanguageInitializer (com.ibm.wsspi.expr): fills a language with its operands. */
package com.ibm.wsspi.expr;

public interface LanguageInitializer {
    void initializeLanguage(Language language) throws Exception;
}
