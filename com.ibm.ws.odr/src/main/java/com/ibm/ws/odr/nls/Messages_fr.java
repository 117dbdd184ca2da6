/*
 * Gives French texts for the ODR keys, chosen for French locales with Messages as fallback for
 * missing keys. Error patterns keep the base IDs and the same {0} server and {1} node indices.
 * Apostrophes are written doubled, as in n''est, because in MessageFormat patterns a single
 * apostrophe starts a quoted run that would hide the following placeholder; formatting prints one
 * apostrophe. French spacing puts a space before each colon. The true/false labels stay in English
 * here.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

/**
 * Loaded for locale fr by its _fr suffix, ahead of the base Messages class.
 */
public class Messages_fr extends ListResourceBundle {
	/**
	 * Returns the table that ListResourceBundle reads once to build the lookup map for this
	 * locale.
	 */
	public Object[][] getContents() {
		return resources;
	}

	/**
	 * Any new text containing an apostrophe needs the doubled form if it will be formatted with
	 * arguments, or its placeholders print literally.
	 */
	private static final Object[][] resources = {

			{ "CWODR_CannotCancelQuiesce",
				"CWODR0010E: La mise au repos ne peut pas être annulée pour le serveur {0} sur le noeud {1}." },
			{ "CWODR_EndQuiesce",
				"CWODR0007E: Mise au repos du routeur On Demand terminée." },
			{ "CWODR_EndServerQuiesce",
				"CWODR0009E: Mise au repos terminée pour le serveur {0} sur le noeud {1}." },
			{ "CWODR_Exception",
				"CWODR0001E: Exception : {0}." },
			{ "CWODR_MultiTargets",
				"CWODR0004E: Plusieurs clusters sont disponibles pour la sélection : {0}" },
			{ "CWODR_NoFMSFound",
				"CWODR0002E: Le service de gestion des filtres est introuvable." },
			{ "CWODR_NoTargetAvail",
				"CWODR0003E: Aucun serveur conforme aux conditions de sélection n''est disponible : {0}" },
			{ "CWODR_QuiesceInProgress",
				"CWODR0011E: La mise au repos est déjà en cours pour le serveur {0} sur le noeud {1}." },
			{ "CWODR_StartQuiesce",
				"CWODR0005E: Mise au repos du routeur On Demand démarrée." },
			{ "CWODR_StartServerQuiesce",
				"CWODR0008E: Mise au repos démarrée pour le serveur {0} sur le noeud {1}." },

			{ "CWODR.Operand.Cluster",
					"Cluster" },
			{ "CWODR.Operand.Modules",
					"Modules" },
			{ "CWODR.Operand.NodeMaintenanceMode",
					"Mode maintenance du noeud" },
			{ "CWODR.Operand.Protocol",
					"Protocole" },
			{ "CWODR.Operand.Server",
					"Serveur" },
			{ "CWODR.Operand.ServerMaintenanceMode",
					"Mode maintenance du serveur" },
			{ "CWODR.ServerMaintenanceMode.Affinity",
					"Affinité" },
			{ "CWODR.ServerMaintenanceMode.Break",
					"Rupture" },

			{ "CWODR.False",
					"False" },
			{ "CWODR.ServerMaintenanceMode.False",
					"False" },
			{ "CWODR.True",
					"True" },
			{ "CWODR.Enabled",
					"Activé" },
			{ "CWODR.Disabled",
					"Désactivé"},

    };

}
