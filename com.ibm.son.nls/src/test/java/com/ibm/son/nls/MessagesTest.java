/*
 * Loads the message bundle under English and then Portuguese locales, checking that each resolves
 * to that locale's language and formats the neighbor-added message from its key to the same
 * English text.
 */
package com.ibm.son.nls;

import static org.junit.Assert.assertEquals;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class MessagesTest {
	@Test
	public void resolvesByKeyInEnglishAndPortuguese() {
		for (String lang : new String[] { "en", "pt" }) {
			ResourceBundle b = ResourceBundle.getBundle("com.ibm.son.nls.Messages", new Locale(lang));
			assertEquals(lang, b.getLocale().getLanguage());
			assertEquals("ODCF8531I: Added neighbor n1, neighbor set size is now 3.",
					MessageFormat.format(b.getString("SON_NbrAddS"), "n1", 3));
		}
	}
}
