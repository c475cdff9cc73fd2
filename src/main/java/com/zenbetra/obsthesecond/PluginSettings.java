/*
 * Declares four public methods with empty bodies; calling any does nothing.
 */
package com.zenbetra.obsthesecond;

public class PluginSettings {
	public void funcIp() {}
	public void funcPort() {}
	public void funcPassword() {}
	
	public void bogusLogFunction5() {}
}
