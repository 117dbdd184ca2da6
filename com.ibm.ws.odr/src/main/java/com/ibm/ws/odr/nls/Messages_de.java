/*
 * Gives German texts for the same keys as the base Messages bundle, so ResourceBundle returns them
 * when a German locale is requested. Each error pattern keeps the base message ID and the same
 * placeholder indices, {0} for the server and {1} for the node. Callers can therefore pass
 * identical arguments whatever the locale. Any key left out here would fall back to the parent
 * base bundle rather than fail.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

/**
 * Selected for locale de by the _de suffix; its parent in the lookup chain is Messages.
 */
public class Messages_de extends ListResourceBundle {
	/**
	 * Hands the static table to ListResourceBundle, which copies the pairs into a map once, on the
	 * first getObject or getString call.
	 */
	public Object[][] getContents() {
		return resources;
	}

	/**
	 * CWODR.False and CWODR.ServerMaintenanceMode.False are separate keys with equal text, so each
	 * can be translated on its own without touching the other.
	 */
	private static final Object[][] resources = {

			{ "CWODR_CannotCancelQuiesce",
				"CWODR0010E: Die Stilllegung des Servers {0} auf dem Knoten {1} kann nicht abgebrochen werden." },
			{ "CWODR_EndQuiesce",
				"CWODR0007E: Die Stilllegung des On Demand Router ist abgeschlossen." },
			{ "CWODR_EndServerQuiesce",
				"CWODR0009E: Die Stilllegung des Servers {0} auf dem Knoten {1} ist abgeschlossen." },
			{ "CWODR_Exception",
				"CWODR0001E: Ausnahme: {0}." },
			{ "CWODR_MultiTargets",
				"CWODR0004E: Es stehen mehrere Cluster zur Auswahl: {0}" },
			{ "CWODR_NoFMSFound",
				"CWODR0002E: Der Service für die Filterverwaltung wurde nicht gefunden." },
			{ "CWODR_NoTargetAvail",
				"CWODR0003E: Es sind keine Server verfügbar, die die Bedingungen erfüllen: {0}" },
			{ "CWODR_QuiesceInProgress",
				"CWODR0011E: Die Stilllegung des Servers {0} auf dem Knoten {1} ist bereits in Bearbeitung." },
			{ "CWODR_StartQuiesce",
				"CWODR0005E: Die Stilllegung des On Demand Router wurde eingeleitet." },
			{ "CWODR_StartServerQuiesce",
				"CWODR0008E: Die Stilllegung des Servers {0} auf dem Knoten {1} wurde eingeleitet." },

			{ "CWODR.Operand.Cluster",
					"Cluster" },
			{ "CWODR.Operand.Modules",
					"Module" },
			{ "CWODR.Operand.NodeMaintenanceMode",
					"Wartungsmodus für Knoten" },
			{ "CWODR.Operand.Protocol",
					"Protokoll" },
			{ "CWODR.Operand.Server",
					"Server" },
			{ "CWODR.Operand.ServerMaintenanceMode",
					"Wartungsmodus für Server" },
			{ "CWODR.ServerMaintenanceMode.Affinity",
					"Affinität" },
			{ "CWODR.ServerMaintenanceMode.Break",
					"Aufhebung" },

			{ "CWODR.False",
					"Falsch" },
			{ "CWODR.ServerMaintenanceMode.False",
					"Falsch" },
			{ "CWODR.True",
					"Wahr" },
			{ "CWODR.Enabled",
					"Aktiviert" },
			{ "CWODR.Disabled",
					"Inaktiviert" }

    };

}
