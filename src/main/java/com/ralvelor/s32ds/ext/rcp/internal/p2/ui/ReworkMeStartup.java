/*
 * An early-startup hook whose callback takes no action.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.ui;

import org.eclipse.ui.IStartup;

public class ReworkMeStartup implements IStartup {

	@Override
	public void earlyStartup() {
	}

}
