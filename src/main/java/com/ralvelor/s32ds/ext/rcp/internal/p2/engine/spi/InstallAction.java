package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import com.ralvelor.s32ds.ext.rcp.p2.engine.LockedFilesTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;

/**
 * Install action to copy (recursively from source to target, including files inside zip archives) folders (files) from source to target
 */
@SuppressWarnings("restriction")
public class InstallAction extends ProvisioningAction {
	public static final String ACTION_COPY = "copy"; //$NON-NLS-1$
	public static final String ACTION_CLEANUPCOPY = "cleanupcopy"; //$NON-NLS-1$

	/**
	 * Order matters: the backup store joins a copy of the parameters, then content is unzipped
	 * into a fresh temp folder, copied to the target, optionally merged, and the temp folder is
	 * removed.
	 */
	@Override
	public IStatus execute(Map<String, Object> parameters) {
		//unzip files based on zip entries
		String download_directory = null;

		LockedFilesTracker lft = new LockedFilesTracker();
		IStatus retCode = Status.CANCEL_STATUS;

		// Put backup store
		Map<String, Object> localParameters = new WeakHashMap<String, Object>();
		localParameters.putAll(parameters);
		IBackupStore store = UnnativeTouchpoint.getBackupStore((IProfile) parameters.get("profile")); //$NON-NLS-1$
		if (null != store) {
			localParameters.put("backup", store); //$NON-NLS-1$
		}
		// temporary folder receiving the unzipped content
		download_directory = Util.getTempFolder() + "s32ds_" + System.currentTimeMillis(); //$NON-NLS-1$
		// The tracker needs the unzip folder so it can turn the path of a locked file into a path
		// relative to that folder.
		lft.setUnzipFolder(download_directory);
		// unzip and overwrite existing files
		retCode = Unzip.unzip(localParameters, false, download_directory);
		// This compares by identity with OK_STATUS, so any other status object stops the action
		// before anything is copied.
		if (retCode != Status.OK_STATUS) {
			deleteFolder(new File(download_directory));
			return retCode;
		}

		// The copy reads from the unzip folder rather than from a "source" parameter.
		retCode = copy(localParameters, download_directory, lft);
		// [param] mergeBase is the base file
		// [param] mergeExtra is the extra file to merge.
		if (retCode.isOK() && localParameters.get("mergeBase") != null && localParameters.get("mergeExtra") != null) {
			// When the copy succeeded and both merge parameters are set, the merge status becomes the
			// result.
			retCode = mergeFiles(localParameters);
		}
		// delete temp folder
		deleteFolder(new File(download_directory));
		// The temp folder is deleted whether the copy or the merge succeeded.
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
			// Only two xml files get an XML merge; any other pair is merged by appending the extra
			// file to the base file.
			if (!Util.getExtension(baseMerge).equals("xml") || (!Util.getExtension(extraMerge).equals("xml"))) { //$NON-NLS-1$ //$NON-NLS-2$
				try {
					Util.apendStream(new FileInputStream(extraMerge), true, new FileOutputStream(baseMerge, true), true);

				} catch (Exception e) {
					return new Status(IStatus.ERROR, "com.ralvelor.s32ds.ext.rcp.p2.engine", 0, NLS.bind(Messages.merge_failed, baseMerge.getPath()), e); //$NON-NLS-1$
				}
			} else
				Util.mergeXMLFiles(baseMerge, extraMerge);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Copies the unzipped tree to the target and records every copied path as an installable unit
	 * property, so that cleanupcopy can remove it later.
	 */
	private static IStatus copy(Map<String, Object> parameters, String sourceDir, LockedFilesTracker lft) {
		String target = (String) parameters.get("target"); //$NON-NLS-1$
		if (target == null) {
			return new Status(IStatus.ERROR, "com.ralvelor.s32ds.ext.rcp.p2.engine", 0, NLS.bind(Messages.param_not_set, "target", "copy"), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		IBackupStore backupStore = (IBackupStore) parameters.get("backup"); //$NON-NLS-1$

		String source;
		if (sourceDir == null) {
			return new Status(IStatus.ERROR, "com.ralvelor.s32ds.ext.rcp.p2.engine", 0, NLS.bind(Messages.param_not_set, "source", "copy"), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		String overwrite = (String) parameters.get("overwrite"); //$NON-NLS-1$
		Profile profile = (Profile) parameters.get("profile"); //$NON-NLS-1$
		IInstallableUnit iu = (IInstallableUnit) parameters.get("iu"); //$NON-NLS-1$

		String originalSource = sourceDir;
		source = sourceDir;
		// "@artifact" stands for the downloaded artifact location, which must be present in the
		// parameters.
		if (source.equals("@artifact")) { //$NON-NLS-1$
			String artifactLocation = (String) parameters.get("artifact.location"); //$NON-NLS-1$
			if (artifactLocation == null) {
				IArtifactKey artifactKey = (IArtifactKey) parameters.get("artifact"); //$NON-NLS-1$
				return Util.createErrorMessage(NLS.bind(Messages.artifact_not_available, artifactKey));
			}
			source = artifactLocation;
		}

		Location location = Platform.getConfigurationLocation();
		Location eclipse = Platform.getInstallLocation();

		if ((location != null) && (eclipse != null)) {

			try {

				IPath path = getLocationIPath(location);
				IPath eclipsePath = getLocationIPath(eclipse);

				// If the configuration area is not under the install location, its parent becomes
				// the target, e.g. config "/a/b/configuration" gives target "/a/b/".
				if (!eclipsePath.isPrefixOf(path)) {
					IPath newTarget = path.removeLastSegments(1);
					newTarget = newTarget.addTrailingSeparator();
					Util.logWarning(String.format("%s is the new (USER) target parameter.%n", newTarget.toString())); //$NON-NLS-1$
					target = newTarget.toString();
				}
			} catch (URISyntaxException e) {
				Util.logWarning(e.getMessage());
				e.printStackTrace();
			}

			File sourceFile = new File(source);
			File targetFile = new File(target);

			File[] copiedFiles = null;
			try {

				// Boolean.valueOf(null) is false, so without an "overwrite" parameter existing
				// targets cause an error.
				copiedFiles = mergeCopy(sourceFile, targetFile, Boolean.valueOf(overwrite), backupStore, lft);

				String lockedFilesStorage = LockedFilesTracker.getLockedFilesStorage(parameters);
				// Files that could not be written are copied to the locked-files storage. The map
				// file is written only when that step reports success.
				boolean result = lft.copyLockedFiles(originalSource, lockedFilesStorage);
				if (result) {
					lft.createLockedFilesMapFile(lockedFilesStorage);
				}

			} catch (IOException e) {
				return Util.createErrorMessage(e.getMessage());
			}

			StringBuffer copiedFileNameBuffer = new StringBuffer();
			for (File copiedFile : copiedFiles) {
				copiedFileNameBuffer.append(copiedFile.getAbsolutePath()).append("|"); //$NON-NLS-1$
			}
			// The key has the form "copied|<temp folder>|<target>", as cleanupcopy looks it up; the
			// timestamped unzip folder is gone by then. The value lists each absolute path followed by
			// "|", e.g. "x|y|" for two entries.
			profile.setInstallableUnitProperty(iu, new StringBuilder().append("copied|").append(Util.getTempFolder()).append("|").append(target).toString(), copiedFileNameBuffer.toString());
			return Status.OK_STATUS;

		} else {
			Util.logError(String.format("FAIL to compute/validate/re-create target parameter.%n")); //$NON-NLS-1$
			// Without both a configuration and an install location, nothing is copied.
			return Status.CANCEL_STATUS;
		}
	}

	/**
	 * Copy all children
	 * 
	 * @param source
	 * @param target
	 * @param overwrite
	 * @throws IOException
	 */
	private static File[] mergeCopy(File source, File target, boolean overwrite, IBackupStore backupStore, LockedFilesTracker lft) throws IOException {

		List<File> copiedFiles = new ArrayList<File>();
		// Paths are listed depth-first, with each directory added before its contents.
		xcopy(copiedFiles, source, target, overwrite, backupStore, lft);
		return copiedFiles.toArray(new File[copiedFiles.size()]);
	}

	/**
	 * Check if source is a folder or file and then copy all children (folder) or the data in the file
	 * 
	 * @param source
	 * @param target
	 * @param overwrite
	 * @throws IOException
	 */
	private static void xcopy(List<File> copiedFiles, File source, File target, boolean overwrite, IBackupStore backupStore, LockedFilesTracker lft) throws IOException {
		if (!source.exists()) {
			throw new IOException("Source: " + source + "does not exists"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (source.isDirectory()) {
			if (target.exists() && target.isFile()) {
				// With overwrite, a file standing where a directory must go is moved to the backup
				// store, or deleted if there is none.
				if (overwrite) {
					if (null != backupStore) {
						backupStore.backup(target);
					} else {
						target.delete();
					}
				} else {
					throw new IOException("Target: " + target + " already exists"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			if (!target.exists()) {
				target.mkdirs();
			}
			// A directory is recorded even if it already existed; cleanup removes it only when it
			// is empty.
			copiedFiles.add(target);
			File[] children = source.listFiles();
			if (children == null) {
				throw new IOException("Error while retrieving children of directory: " + source); //$NON-NLS-1$
			} else
				for (File element : children) {
					xcopy(copiedFiles, element, new File(target, element.getName()), overwrite, backupStore, lft);
				}
		} else {
			if (target.exists() && !overwrite) {
				throw new IOException("Target: " + target + " already exists"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (!target.getParentFile().exists()) {
				if (!target.getParentFile().mkdirs()) {
					throw new IOException("Target: Path " + target.getParent() + " could not be created"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			try(FileInputStream fis = new FileInputStream(source); FileOutputStream fos = new FileOutputStream(target);){
				Util.copyStream(fis, true, fos, true);
				copiedFiles.add(target);
			}catch (IOException e) {
				// The +1 skips the separator after the unzip folder, so "<unzip>/bin/x.dll" is
				// stored as "bin/x.dll". The source must lie under the unzip folder.
				lft.markLocked(source.getAbsolutePath().substring(lft.getUnzipFolder().length()+1), target.getAbsolutePath());
				Util.logWarning(String.format("%s was detected as locked.%n", source.getAbsolutePath())); //$NON-NLS-1$
			}

		}
	}

	@Override
	public IStatus undo(Map<String, Object> parameters) {
		return cleanupcopy(parameters, true, null);
	}

	/**
	 * Removes the paths recorded by copy. When restoreable is true, they go to the backup store so
	 * a later restore can bring them back; otherwise they are deleted.
	 */
	public static IStatus cleanupcopy(Map<String, Object> parameters, boolean restoreable, String targetDir) {
		String source = (Util.getTempFolder() == "") ? (String) parameters.get("source") : Util.getTempFolder(); //$NON-NLS-1$
		if (source == null) {
			return Util.createErrorMessage(NLS.bind(Messages.param_not_set, "source", "cleanupcopy")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String target = (targetDir == null) ? (String) parameters.get("target") : targetDir; //$NON-NLS-1$
		if (target == null) {
			return Util.createErrorMessage(NLS.bind(Messages.param_not_set, "target", "cleanupcopy")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IBackupStore backupStore = (IBackupStore) parameters.get("backup"); //$NON-NLS-1$
		if (null == backupStore) {
			backupStore = UnnativeTouchpoint.getBackupStore((IProfile) parameters.get("profile")); //$NON-NLS-1$
		}
		IInstallableUnit iu = (IInstallableUnit) parameters.get("iu"); //$NON-NLS-1$
		IProfile profile = (IProfile) parameters.get("profile"); //$NON-NLS-1$
		String copied = profile.getInstallableUnitProperty(iu, new StringBuilder().append("copied|").append(source).append("|").append(target).toString());
		// Nothing recorded under this source and target means there is nothing to remove.
		if (copied == null)
			return Status.OK_STATUS;

		StringTokenizer tokenizer = new StringTokenizer(copied, "|"); //$NON-NLS-1$
		List<File> directories = new ArrayList<File>();
		while (tokenizer.hasMoreTokens()) {
			String fileName = tokenizer.nextToken();
			File file = new File(fileName);
			// Entries that no longer exist are skipped.
			if (!file.exists()) {
				continue;
			} else if (file.isDirectory()) {
				// Inserting at the front reverses the order, so deeper directories come before
				// their parents and can be emptied first.
				directories.add(0, file);
				continue;
			} else {
				if (restoreable) {
					try {
						backupStore.backup(file);
					} catch (IOException e) {
						// The first backup failure stops the cleanup, and later entries are left
						// in place.
						return Util.createErrorMessage(NLS.bind(Messages.backup_file_failed, file));
					}
				} else file.delete();
			}
		}
		for (File directory : directories) {
			File[] children = directory.listFiles();
			if (children == null) {
				return Util.createErrorMessage(NLS.bind(Messages.Error_list_children_0, directory));
			} else if (children.length == 0) {
				if (restoreable) {
					try {
						backupStore.backup(directory);
					} catch (IOException e) {
						return Util.createErrorMessage(NLS.bind(Messages.backup_file_failed, directory));
					}
				} else directory.delete();
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Deletes children before the directory itself. Failures are logged, not thrown.
	 */
	public void deleteFolder(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				deleteFolder(new File(file, child.getName()));
			if (!file.delete()) Util.logWarning(String.format("Cannot delete %s%n", file)); //$NON-NLS-1$
		} else {
			if (!file.delete()) Util.logWarning(String.format("Cannot delete %s%n", file)); //$NON-NLS-1$
		}
	}

	/**
	 * Converts a platform location to a path, falling back to the file part of its URL when the
	 * URL is not a valid URI.
	 */
	private static IPath getLocationIPath(Location loc) throws URISyntaxException {

		URI locationURI = null;
		IPath path = null;
		// setup properties for user install location (config folders/files)
		try {
			locationURI = loc.getURL().toURI();
		} catch (URISyntaxException e) {
			// loc.getURL().toURI() throws a URISyntaxException for URLs
			// that are not valid URIs (e.g. paths with blanks), so fall
			// back to the file part of the URL
			String filePath = loc.getURL().getFile();
			File tempFile = new File(filePath);
			locationURI = tempFile.toURI();
		}
		if (locationURI != null) {
			path = URIUtil.toPath(locationURI);
			return path;
		}
		Util.logWarning(String.format("Cannot obtain the proper locationURI value in getLocationIPath function. %n")); //$NON-NLS-1$
		path = new Path(loc.getURL().getPath());
		if (path != null)
			Util.logWarning(String.format("Use this [%s] path instead.%n", path.toString())); //$NON-NLS-1$
		return path;
	}
}
