/*
 * Provides Italian texts for the ODR keys, returned for Italian locales, with the base Messages
 * bundle answering any key absent here. The error patterns keep the message IDs and the
 * placeholder order of the base, so callers' arguments line up. Several texts contain a doubled
 * apostrophe, as in l''inattività. When formatted with MessageFormat this prints as one
 * apostrophe; a single one would quote the rest of the pattern and suppress {0} and {1}. The
 * true/false labels remain in English.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

/**
 * Matched to locale it through the _it suffix; its parent is Messages.
 */
public class Messages_it extends ListResourceBundle {
	/**
	 * ListResourceBundle calls this lazily and caches the resulting map, so the array is read only
	 * on first lookup.
	 */
	public Object[][] getContents() {
		return resources;
	}

	/**
	 * The trailing comma after the final pair adds no row; the keys mirror the base table one for
	 * one.
	 */
	private static final Object[][] resources = {

			{ "CWODR_CannotCancelQuiesce",
				"CWODR0010E: Impossibile annullare l''inattività per il server {0} sul nodo {1}." },
			{ "CWODR_EndQuiesce",
				"CWODR0007E: L''inattività del router on demand è stata completata." },
			{ "CWODR_EndServerQuiesce",
				"CWODR0009E: Inattività completata per il server {0} sul nodo {1}." },
			{ "CWODR_Exception",
				"CWODR0001E: Eccezione: {0}." },
			{ "CWODR_MultiTargets",
				"CWODR0004E: Sono disponibili più cluster per la selezione: {0}" },
			{ "CWODR_NoFMSFound",
				"CWODR0002E: Il servizio di gestione filtri non è stato trovato." },
			{ "CWODR_NoTargetAvail",
				"CWODR0003E: Non sono disponibili server da selezionare che soddisfino le condizioni: {0}" },
			{ "CWODR_QuiesceInProgress",
				"CWODR0011E: L''inattività è già in corso per il server {0} sul nodo {1}." },
			{ "CWODR_StartQuiesce",
				"CWODR0005E: L''inattività del router on demand è stata attivata." },
			{ "CWODR_StartServerQuiesce",
				"CWODR0008E: Inattività avviata per il server {0} sul nodo {1}." },

			{ "CWODR.Operand.Cluster",
					"Cluster" },
			{ "CWODR.Operand.Modules",
					"Moduli" },
			{ "CWODR.Operand.NodeMaintenanceMode",
					"Nodo in modalità manutenzione" },
			{ "CWODR.Operand.Protocol",
					"Protocollo" },
			{ "CWODR.Operand.Server",
					"Server" },
			{ "CWODR.Operand.ServerMaintenanceMode",
					"Modalità manutenzione server" },
			{ "CWODR.ServerMaintenanceMode.Affinity",
					"Affinità" },
			{ "CWODR.ServerMaintenanceMode.Break",
					"Interrompi" },

			{ "CWODR.False",
					"False" },
			{ "CWODR.ServerMaintenanceMode.False",
					"False" },
			{ "CWODR.True",
					"True" },
			{ "CWODR.Enabled",
					"Abilitato" },
			{ "CWODR.Disabled",
					"Disabilitato"},

    };

}
