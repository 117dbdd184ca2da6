/*
 * Checks that the Messages bundle resolves a key in each locale it ships and fills the key's
 * placeholders through MessageFormat, and that an unsupported locale falls back to the base text.
 * Every assertion goes through format, which looks the bundle up again on each call.
 */
package com.ibm.ws.odr.nls;

import static org.junit.Assert.assertEquals;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class MessagesTest {
	private static String format(Locale locale, String key, Object... args) {
		// getString throws MissingResourceException for an absent key, so a misspelled key fails
		// the test instead of yielding null.
		return MessageFormat.format(ResourceBundle.getBundle("com.ibm.ws.odr.nls.Messages", locale).getString(key), args);
	}

	@Test
	public void resolvesAndFormatsInItsLocales() {
		assertEquals("CWODR0011E: Quiesce is already in progress for server s1 on node n1.",
				format(Locale.ENGLISH, "CWODR_QuiesceInProgress", "s1", "n1"));
		assertEquals("CWODR0011E: La mise au repos est déjà en cours pour le serveur s1 sur le noeud n1.",
				format(Locale.FRENCH, "CWODR_QuiesceInProgress", "s1", "n1"));
		assertEquals("CWODR0011E: ノード n1 上のサーバー s1 で静止は既に進行中です。",
				format(Locale.JAPANESE, "CWODR_QuiesceInProgress", "s1", "n1"));
		assertEquals("CWODR0001E: Ausnahme: boom.", format(Locale.GERMAN, "CWODR_Exception", "boom"));
	}

	@Test
	public void fallsBackForALocaleItDoesNotHave() {
		Locale saved = Locale.getDefault();
		// With the default locale set to ROOT, the lookup for fi cannot land on a default-locale
		// bundle and must reach the base one, so the English text is expected on any machine. The
		// finally restores the JVM-wide default for the tests that follow.
		Locale.setDefault(Locale.ROOT);
		try {
			assertEquals("CWODR0002E: The filter management service was not found.",
					format(new Locale("fi"), "CWODR_NoFMSFound"));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
