/*
 * Holds English texts for English locales, and its entries match the base Messages table word for
 * word. ResourceBundle.getBundle finds it for locale en, or for variants such as en_US, before
 * reaching the base class. As a result, English lookups are answered here and never fall through
 * to the parent. Placeholder {0} carries the server name and {1} the node, the same as in the
 * other locale classes.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

/**
 * Chosen by the _en suffix; Messages is its parent, and is consulted only for keys absent from
 * this table.
 */
public class Messages_en extends ListResourceBundle {
	/**
	 * Called once by ListResourceBundle to fill its lookup map; after that, lookups read the map,
	 * not this array.
	 */
	public Object[][] getContents() {
		return resources;
	}

	/**
	 * A change to any English text here needs the same change in the base Messages table, or
	 * English and default-locale output will differ.
	 */
	private static final Object[][] resources = {

			{ "CWODR_CannotCancelQuiesce",
					"CWODR0010E: Quiesce cannot be cancelled for server {0} on node {1}." },
			{ "CWODR_EndQuiesce", "CWODR0007E: On Demand Router quiesce completed." },
			{ "CWODR_EndServerQuiesce", "CWODR0009E: Quiesce completed for server {0} on node {1}." },
			{ "CWODR_Exception", "CWODR0001E: Exception: {0}." },
			{ "CWODR_MultiTargets",
					"CWODR0004E: Multiple clusters are available for selection: {0}" },
			{ "CWODR_NoFMSFound",
					"CWODR0002E: The filter management service was not found." },
			{ "CWODR_NoTargetAvail",
					"CWODR0003E: No servers were available for selection satistying conditions: {0}" },
			{ "CWODR_QuiesceInProgress",
					"CWODR0011E: Quiesce is already in progress for server {0} on node {1}." },
			{ "CWODR_StartQuiesce",
					"CWODR0005E: On Demand Router quiesce started." },
			{ "CWODR_StartServerQuiesce",
					"CWODR0008E: Quiesce started for server {0} on node {1}." },

			{ "CWODR.Operand.Cluster",
					"Cluster" },
			{ "CWODR.Operand.Modules",
					"Modules" },
			{ "CWODR.Operand.NodeMaintenanceMode",
					"Node Maintenance Mode" },
			{ "CWODR.Operand.Protocol",
					"Protocol" },
			{ "CWODR.Operand.Server",
					"Server" },
			{ "CWODR.Operand.ServerMaintenanceMode",
					"Server Maintenance Mode" },
			{ "CWODR.ServerMaintenanceMode.Affinity",
					"Affinity" },
			{ "CWODR.ServerMaintenanceMode.Break",
					"Break" },

			{ "CWODR.False",
					"False" },
			{ "CWODR.ServerMaintenanceMode.False",
					"False" },
			{ "CWODR.True",
					"True" },
			{ "CWODR.Enabled",
					"Enabled" },
			{ "CWODR.Disabled",
					"Disabled" }

    };

}
