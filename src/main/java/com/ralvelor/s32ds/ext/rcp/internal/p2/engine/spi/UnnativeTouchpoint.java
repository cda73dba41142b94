/*
 * Gives this bundle's touchpoint type one backup store per profile for the length of an engine
 * run. getBackupStore hands out the store for a profile, creating it on first request. Commit and
 * rollback both take the store out of the map and then either discard it or restore the files it
 * holds. Before the actions run, initializeOperand adds the path of the operand's downloaded
 * artifact to the parameters, and action ids are qualified with the bundle's symbolic name.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import com.ralvelor.s32ds.ext.rcp.p2.engine.ExtRcpP2Engine;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.internal.p2.touchpoint.natives.LazyBackupStore;
import org.eclipse.equinox.internal.p2.touchpoint.natives.NativeTouchpoint;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.Touchpoint;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.osgi.util.NLS;

/**
 * The touchpoint of this bundle's actions. It keeps one backup store per profile while the engine
 * runs: commit discards it, rollback restores the files it holds.
 */
@SuppressWarnings("restriction")
public class UnnativeTouchpoint extends Touchpoint {

	/**
	 * Keyed by profile id and shared by every instance of the touchpoint. A plain HashMap is not
	 * thread-safe, so it is read and written only inside the synchronized static methods below.
	 */
	private static final Map<String, IBackupStore> backups = new HashMap<>();

	/**
	 * The first call for a profile id creates a LazyBackupStore named from the escaped id. Later
	 * calls for the same profile get that same store until commit or rollback removes it.
	 */
	public static synchronized IBackupStore getBackupStore(IProfile profile) {
		return backups.computeIfAbsent(profile.getProfileId(), id -> new LazyBackupStore(NativeTouchpoint.escape(id)));
	}

	/**
	 * Because the store is removed rather than read, a second commit or rollback for the same
	 * profile finds null and does nothing.
	 */
	private static synchronized IBackupStore removeBackupStore(IProfile profile) {
		return backups.remove(profile.getProfileId());
	}

	@Override
	public String qualifyAction(String actionId) {
		// An action id such as "unzip" becomes the bundle's symbolic name, a dot, then "unzip".
		return ExtRcpP2Engine.BUNDLE_SYMBOLIC_NAME + "." + actionId; //$NON-NLS-1$
	}

	/**
	 * Puts the file of the operand's downloaded artifact under "artifact.location", which the
	 * actions read for source "@artifact".
	 */
	@Override
	public IStatus initializeOperand(IProfile profile, Map<String, Object> parameters) {
		IProvisioningAgent agent = (IProvisioningAgent) parameters.get("agent"); //$NON-NLS-1$
		IArtifactKey artifactKey = (IArtifactKey) parameters.get("artifact"); //$NON-NLS-1$
		// When either key is absent, for example for a unit with no artifact, the parameters are
		// left untouched and the result is OK.
		if (agent == null || artifactKey == null) {
			return Status.OK_STATUS;
		}
		try {
			File file = org.eclipse.equinox.internal.p2.touchpoint.natives.Util.getDownloadCacheRepo(agent).getArtifactFile(artifactKey);
			// A file that is missing from the download cache leaves artifact.location unset, and
			// the method still returns OK.
			if (file != null && file.exists()) {
				parameters.put("artifact.location", file.getAbsolutePath()); //$NON-NLS-1$
			}
		} catch (ProvisionException e) {
			// A failure to open the download cache ends the operand with the exception's own
			// status.
			return e.getStatus();
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus commit(IProfile profile) {
		IBackupStore store = removeBackupStore(profile);
		if (store != null) {
			store.discard();
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus rollback(IProfile profile) {
		IBackupStore store = removeBackupStore(profile);
		if (store != null) {
			try {
				store.restore();
			} catch (IOException e) {
				// The store has already left the map, so a later rollback for this profile will
				// not retry the restore.
				return new Status(IStatus.ERROR, ExtRcpP2Engine.BUNDLE_SYMBOLIC_NAME, NLS.bind(Messages.failed_backup_restore, store.getBackupName()), e);
			}
		}
		return Status.OK_STATUS;
	}
}
