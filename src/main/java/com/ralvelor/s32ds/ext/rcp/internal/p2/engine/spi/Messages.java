/*
 * Holds the localized message templates, such as param_not_set and merge_failed, that the
 * provisioning actions fill in through NLS.bind.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * NLS.initializeMessages loads this bundle and gives each public static String field the entry
	 * whose key equals the field's name.
	 */
	private static final String BUNDLE_NAME = "com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi.Messages";//$NON-NLS-1$

	public static String artifact_not_available;

	public static String artifact_repo_not_found;

	public static String could_not_obtain_download_cache; 
	public static String download_cache_not_writeable;
	
	public static String unzipping;
	
	public static String param_not_set;

	public static String failed_backup_restore;

	public static String backup_file_failed;
	
	public static String Error_list_children_0;
	public static String Util_Invalid_Zip_File_Format;
	public static String Util_Error_Unzipping;
	
	public static String merge_failed;

	public static String FreescaleInstall_CreateLockedFilesFolderFailure;
	public static String FreescaleInstall_InvalidFilePath;
	public static String FreescaleInstall_CreateDestFileFailure;
	public static String FreescaleInstall_CopyLockedFileFailure;


	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor prevents instances, because the class only holds static fields.
	 */
	private Messages() {
	}
}
