/*
 * Holds this bundle's symbolic name as a shared constant.
 */
package com.ralvelor.s32ds.ext.rcp.p2.engine;

public class ExtRcpP2Engine {
	public static final String BUNDLE_SYMBOLIC_NAME = "com.ralvelor.s32ds.ext.rcp.p2.engine";
}
