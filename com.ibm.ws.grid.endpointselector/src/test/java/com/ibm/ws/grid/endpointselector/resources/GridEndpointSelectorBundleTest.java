/*
 * Loads the endpoint selector's resource bundle under a Portuguese locale and checks an operand
 * label and message GEPS0420I, which is formatted from four arguments of which only the last three
 * appear in the expected text.
 */
package com.ibm.ws.grid.endpointselector.resources;

import static org.junit.Assert.assertEquals;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class GridEndpointSelectorBundleTest {
	@Test
	public void resolvesUnderPortuguese() {
		ResourceBundle b = ResourceBundle.getBundle(
				"com.ibm.ws.grid.endpointselector.resources.gridendpointselector", new Locale("pt"));
		assertEquals("Job Class", b.getString("job.operand.jobclass"));
		assertEquals("CWLRS0420I: The WebSphere Business Grid Endpoint Selector is stopping dynamic cluster dc1 in node group ng on node n1",
				MessageFormat.format(b.getString("GEPS0420I"), "x", "dc1", "ng", "n1"));
	}
}
