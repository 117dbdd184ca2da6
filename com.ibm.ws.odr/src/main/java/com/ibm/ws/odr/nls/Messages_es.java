/*
 * Supplies Spanish texts for the ODR message keys, used when a Spanish locale is requested and
 * backed by Messages for any key not listed. Error patterns keep the base message IDs and the {0}
 * server, {1} node order. The Spanish MultiTargets and NoTargetAvail texts end with a period after
 * the placeholder, where the base texts have none, so the formatted line ends in a full stop.
 * Boolean and enabled/disabled labels are translated as words, not left in English.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

/**
 * Picked by the _es suffix; ResourceBundle links Messages as its parent for fallback.
 */
public class Messages_es extends ListResourceBundle {
	/**
	 * ListResourceBundle turns these pairs into its key map on first use, and throws
	 * NullPointerException there if any key or value is null.
	 */
	public Object[][] getContents() {
		return resources;
	}

	/**
	 * The comma after the last pair is legal in a Java array initializer and adds no extra row, so
	 * the table still has the same key count as the base.
	 */
	private static final Object[][] resources = {

			{ "CWODR_CannotCancelQuiesce",
				"CWODR0010E: No se puede cancelar la inmovilización para el servidor {0} en el nodo {1}." },
			{ "CWODR_EndQuiesce",
				"CWODR0007E: Se ha completado la inmovilización del direccionador On Demand (ODR)." },
			{ "CWODR_EndServerQuiesce",
				"CWODR0009E: Se completó la inmovilización para el servidor {0} en el nodo {1}." },
			{ "CWODR_Exception",
				"CWODR0001E: Excepción: {0}." },
			{ "CWODR_MultiTargets",
				"CWODR0004E: Hay disponibles varios clústeres para poder seleccionarlos: {0}." },
			{ "CWODR_NoFMSFound",
				"CWODR0002E: No se ha encontrado el servicio de gestión de filtros." },
			{ "CWODR_NoTargetAvail",
				"CWODR0003E: No hay disponibles servidores para poder elegirlos y que satisfagan las condiciones: {0}." },
			{ "CWODR_QuiesceInProgress",
				"CWODR0011E: La inmovilización ya está en marcha para el servidor {0} en el nodo {1}." },
			{ "CWODR_StartQuiesce",
				"CWODR0005E: Se inició la inmovilización del direccionador On Demand (ODR)." },
			{ "CWODR_StartServerQuiesce",
				"CWODR0008E: Se inició la inmovilización para el servidor {0} en el nodo {1}." },

			{ "CWODR.Operand.Cluster",
					"Clúster" },
			{ "CWODR.Operand.Modules",
					"Módulos" },
			{ "CWODR.Operand.NodeMaintenanceMode",
					"Modalidad de mantenimiento de nodo" },
			{ "CWODR.Operand.Protocol",
					"Protocolo" },
			{ "CWODR.Operand.Server",
					"Servidor" },
			{ "CWODR.Operand.ServerMaintenanceMode",
					"Modalidad de mantenimiento de servidor" },
			{ "CWODR.ServerMaintenanceMode.Affinity",
					"Afinidad" },
			{ "CWODR.ServerMaintenanceMode.Break",
					"Interrupción" },

			{ "CWODR.False",
					"Falso" },
			{ "CWODR.ServerMaintenanceMode.False",
					"Falso" },
			{ "CWODR.True",
					"Verdadero" },
			{ "CWODR.Enabled",
					"Habilitado" },
			{ "CWODR.Disabled",
					"Inhabilitado"},

    };

}
