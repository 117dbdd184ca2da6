/*
 * Provides the message texts for English locales: getBundle picks this class ahead of the base
 * Messages bundle when the requested language is en, for example en_US after no en_US class is
 * found. Its table carries the same keys and texts as the base bundle, so a lookup returns the
 * same string whichever of the two is chosen.
 */
package com.ibm.son.nls;

import java.util.ListResourceBundle;

public class Messages_en extends ListResourceBundle {
	@Override
	public Object[][] getContents() {
		// The inherited lookup reads this table lazily, on the first key request, and builds its
		// map from it.
		return resources;
	}

	/**
	 * A key missing from this table would still resolve, from the base Messages bundle that
	 * getBundle sets as this bundle's parent.
	 */
	private static final Object[][] resources = {
		{"SON_BootedSec", "ODCF8517I: The unstructured overlay is operational, with security: {0}."},
		{"SON_BootedUnsec", "ODCF8516I: The unstructured overlay is operational, without security: {0}."},
		{"SON_BuffStats", "ODCF8550I: The current {1} protocol statistics for the unstructured overlay member {0} are {2}."},
		{"SON_EThrow", "ODCF8601E: Unexpected error: {0}."},
		{"SON_MeGone", "ODCF8540W: This process was told it is not part of the SON overlay."},
		{"SON_MemMgr_Nums", "ODCF8535I: At {0}, the cumulative counts for the overlay member manager are {1}; the previous report was at {2} and the changes since then are {3}."},
		{"SON_NbrAddL", "ODCF8532I: Added neighbor {0}, neighbor set is now {1}."},
		{"SON_NbrAddS", "ODCF8531I: Added neighbor {0}, neighbor set size is now {1}."},
		{"SON_NbrSubL", "ODCF8534I: Removed neighbor {0}, neighbor set is now {1}."},
		{"SON_NbrSubS", "ODCF8533I: Removed neighbor {0}, neighbor set size is now {1}."},
		{"SON_NetStats", "ODCF8530I: Cumulative network statistics for {0} are {1}, rates since previous stats are {2}."},
		{"SON_Setup", "ODCF8510I: The unstructured overlay is setting up: {0}."},
		{"SON_StopInboundTcp", "ODCF8525I: The unstructured overlay is stopping its inbound TCP channel."},
		{"SON_StopOutboundTcp", "ODCF8526I: The unstructured overlay is stopping its outbound TCP channel."},
		{"SON_WThrow", "ODCF8602W: Unexpected warning: {0}."}
	};

}
