package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class MergeAction extends ProvisioningAction  {
		public static final String ACTION_MERGE = "merge"; //$NON-NLS-1$

		/**
		 * Returns CANCEL unless both "mergeBase" and "mergeExtra" are set.
		 */
		@Override
		public IStatus execute(Map<String, Object> parameters) {
			IStatus retCode = Status.CANCEL_STATUS;

			// Put backup store
			Map<String, Object> localParameters = new WeakHashMap<String, Object>();
			localParameters.putAll(parameters);
			IBackupStore store = UnnativeTouchpoint
					.getBackupStore((IProfile) parameters.get("profile")); //$NON-NLS-1$
			if (null != store) {
				localParameters.put("backup", store); //$NON-NLS-1$
			}
			// Merge into "BASE" based on generated extra file
			if ((localParameters.get("mergeBase") != null) && (localParameters.get("mergeExtra") != null)) { //$NON-NLS-1$ //$NON-NLS-2$
				retCode = mergeFiles(localParameters);
			}

			return retCode;
		}

		/**
		 * Merge the extra file into the base file (xml merge for xml files, append otherwise)
		 * 
		 * @param parameters
		 * @return IStatus
		 */
		public static IStatus mergeFiles(Map<String, Object> parameters) {
			File baseMerge = new File((String) parameters.get("mergeBase")); //$NON-NLS-1$
			File extraMerge = new File((String) parameters.get("mergeExtra")); //$NON-NLS-1$
			IBackupStore store = (IBackupStore) parameters.get("backup"); //$NON-NLS-1$
			// A missing base has nothing to back up; trying would leave the store unable to restore.
			if (null != store && baseMerge.exists()) {
				try {
					store.backupCopy(baseMerge);
				} catch (IOException e) {
					Util.logError(e.getMessage());
				}
			}
			if (baseMerge.exists() && extraMerge.exists()) {
				// Only two xml files get an XML merge; any other pair is appended.
				if (!Util.getExtension(baseMerge).equals("xml") || (!Util.getExtension(extraMerge).equals("xml"))) {  //$NON-NLS-1$ //$NON-NLS-2$
					try { 
						Util.apendStream(new FileInputStream(extraMerge), true,
								new FileOutputStream(baseMerge, true), true);

					} catch (Exception e) {
						return new Status(IStatus.ERROR,
								"org.eclipse.equinox.p2.touchpoint.natives", 0, //$NON-NLS-1$
								NLS.bind(Messages.merge_failed,
										baseMerge.getPath()), e);
					}
				} 
				else{
				// FPDevices files use a dedicated merge
				if (parameters.get("mergeExtraArgument") != null  //$NON-NLS-1$ 
						&& ((String) parameters.get("mergeExtraArgument")) //$NON-NLS-1$
								.equalsIgnoreCase("FPDevices")) { //$NON-NLS-1$
					// "FPDevices" is matched without regard to case and selects the device-based
					// merge.
					MergeFPDevices.mergeXMLFiles(baseMerge, extraMerge);
					Util.log(IStatus.INFO, String.format("FPDevices_MERGE: %s .%n", extraMerge.getAbsolutePath()  //$NON-NLS-1$
							+ " -> " + baseMerge.getAbsolutePath())); //$NON-NLS-1$
				} else {
					Util.mergeXMLFiles(baseMerge, extraMerge);
					Util.log(IStatus.INFO, String.format("Classic_MERGE: %s .%n", extraMerge.getAbsolutePath()  //$NON-NLS-1$
							+ " -> " + baseMerge.getAbsolutePath())); //$NON-NLS-1$
				}
			}
			} else {
				if (!baseMerge.exists()) {
					Util.logError(String.format(
							"baseMerge: %s file not found!%n", baseMerge //$NON-NLS-1$
									.getAbsolutePath()));
				}
				if (!extraMerge.exists()) {
					Util.logError(String.format(
							"extraMerge: %s file not found!%n", //$NON-NLS-1$
							extraMerge.getAbsolutePath()));
				}
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		
		@Override
		public IStatus undo(Map<String, Object> parameters) {
			return Status.OK_STATUS;
		}
}
