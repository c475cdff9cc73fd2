/*
 * Holds eight private byte fields that start at zero and have no accessors.
 */
package com.zenbetra.obsthesecond;

public class PluginStates {
	
	// DOC TOUCH PORTAL LEVEL
	private byte param03;
	private byte param10;
	private byte param11;
	private byte param12;
	private byte param13;
	private byte param14;
	private byte param15;
	private byte param16;

}
