/*
 * Declares parameterless static methods, each with an empty body, so every call returns
 * immediately without effect.
 */
package com.zenbetra.obsthesecond;

public class PluginEvents {
	public static void func001() {}
	public static void func00dfsf() {}
	public static void func002() {}
	public static void func003() {}
	public static void func004() {}
	public static void funcdfdfdf() {}
	public static void func004ty() {}
	public static void func004tfgfgy() {}	
}
