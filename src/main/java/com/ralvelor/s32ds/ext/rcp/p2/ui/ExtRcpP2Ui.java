/*
 * Exposes this bundle's symbolic name as a shared constant.
 */
package com.ralvelor.s32ds.ext.rcp.p2.ui;

public class ExtRcpP2Ui {

	public static final String BUNDLE_SYMBOLIC_NAME = "com.ralvelor.s32ds.ext.rcp.p2.ui"; //$NON-NLS-1$
}
