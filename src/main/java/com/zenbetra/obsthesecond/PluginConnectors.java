/*
 * Declares one public method with an empty body; calling it does nothing.
 */
package com.zenbetra.obsthesecond;

public class PluginConnectors {
	public void connectorOne() {}
}
