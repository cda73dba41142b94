/*
 * Holds the translatable texts for the locked-files prompt, which NLS fills from the properties
 * bundle named by BUNDLE_NAME when the class loads.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ralvelor.s32ds.ext.rcp.internal.p2.ui.messages"; //$NON-NLS-1$
	/**
	 * Each field name must match a key in that bundle for NLS to fill it.
	 */
	public static String LockedFilesHandlingStartup_lockedFilesFound;
	public static String LockedFilesHandlingStartup_lockedFileFound;
	public static String LockedFilesHandlingStartup_handleLockedFilesFoundQuestion;
	public static String LockedFilesHandlingStartup_handleLockedFileFoundQuestion;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
