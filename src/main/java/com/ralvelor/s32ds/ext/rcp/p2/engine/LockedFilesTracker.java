/*
 * Stages files that could not be written in place and finishes copying them on a later run. During
 * an install, markLocked collects entries, copyLockedFiles copies them from the unzip folder into
 * a staging folder, and createLockedFilesMapFile writes the map beside them. Both calls must get
 * the same folder, and it must sit directly under getLockedFilesStorage(), because a later
 * recopyLockedFiles only scans those subfolders for the map file. For each entry it reads the key
 * as a path inside the group folder and the value as the absolute destination.
 */
package com.ralvelor.s32ds.ext.rcp.p2.engine;

import com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi.Messages;
import com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi.Util;
import com.ralvelor.s32ds.ext.rcp.internal.p2.ui.P2UiActivator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.eclipse.equinox.log.ExtendedLogService;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Handles locked files that can't be copied to the destination folder.
 */
public class LockedFilesTracker {

	public static final String DS_PREFIX = "s32ds_";
	/**
	 * Folder name in the bundle's data area; each direct subfolder holds one group.
	 */
	private static String lockedFilesMapDir = DS_PREFIX + "locked";
	/**
	 * Subfolders lacking this file are ignored when groups are collected.
	 */
	private static String LOCKED_FILES_MAP_FILE = DS_PREFIX + "locked_map.lck";

	/**
	 * Key is the relative path used under both the unzip and staging folders; value is what the
	 * resume later treats as the absolute destination.
	 */
	private final Map<String, String> lockedFiles = new HashMap<>();

	/**
	 * Must be set before copyLockedFiles, which builds each source path from this folder plus the
	 * relative path.
	 */
	private String unzipFolder;

	public static void recopyLockedFiles() {
		for (LockedFiles group : retrieveLockedFilesMapFiles()) {
			logWarning(
					"Resume copying " + group.getFiles().size() + " locked files in group " + group.getGroupPath().getName());
			doCopyLockedFiles(group);
		}
	}

	/**
	 * The destination paths of all files still waiting in the locked-files storage.
	 */
	public static Collection<Object> getExternalLockedFiles() {
		// Map files are re-read from disk on each call, so finished copies no longer appear.
		Collection<Object> result = new ArrayList<>();
		for (LockedFiles group : retrieveLockedFilesMapFiles()) {
			result.addAll(group.getFiles().values());
		}
		return result;
	}

	/**
	 * Returns an empty list when the storage folder is missing or empty; an unreadable map is
	 * logged and that group is skipped.
	 */
	private static List<LockedFiles> retrieveLockedFilesMapFiles() {
		List<LockedFiles> result = new LinkedList<>();
		File root = getLockedFilesStorage();
		String[] children = root.list();
		if (children == null || children.length == 0) {
			return result;
		}

		for (String child : children) {
			File childFile = new File(root, child);
			if (!childFile.isDirectory()) {
				continue;
			}

			File lockedMap = new File(childFile, LOCKED_FILES_MAP_FILE);
			if (!lockedMap.exists()) {
				continue;
			}

			try {
				result.add(LockedFiles.create(childFile, lockedMap));
			} catch (IOException e) {
				logError("Cannot find locked file map from " + lockedMap, e);
				continue;
			}
		}
		return result;
	}

	private static void doCopyLockedFiles(LockedFiles lockedFiles) {
		try {
			// Iterates over a copy because entries are removed from the live map inside the loop.
			for (Entry<String, String> entry : new HashMap<String, String>(lockedFiles.getFiles()).entrySet()) {
				final String relPath = entry.getKey();
				final String dstAbsPath = entry.getValue();

				File srcFile = new File(lockedFiles.getGroupPath(), relPath);
				if (!srcFile.exists()) {
					logError("Invalid file path " + srcFile, null);
					continue;
				}

				logWarning("Copying '" + srcFile + "' to '" + dstAbsPath);
				File destFile = new File(dstAbsPath);
				// If the old destination cannot be deleted, the entry stays in the map for the
				// next resume.
				if (destFile.exists() && !destFile.delete()) {
					logError("Cannot delete existing destination file: " + dstAbsPath, null);
					continue;
				}

				try {
					destFile.createNewFile();
				} catch (IOException e1) {
					logError(e1.getMessage(), e1);
					continue;
				}

				Files.copy(Paths.get(srcFile.getAbsolutePath()), Paths.get(destFile.getAbsolutePath()),
						StandardCopyOption.REPLACE_EXISTING);
				// Reached only after a successful copy; an IOException from Files.copy goes to the
				// outer catch, which ends this group's loop and keeps all entries not yet removed.
				lockedFiles.getFiles().remove(relPath);

				if (!srcFile.delete()) {
					logWarning("Cannot delete source file: " + srcFile);
				}
			}
			// The group folder, map file included, is deleted only after every entry was copied.
			if (lockedFiles.getFiles().isEmpty()) {
				deleteFolder(lockedFiles.getGroupPath());
			}
		} catch (IOException e) {
			logError("Errors while copying locked files", e);
		}
		if (!lockedFiles.getFiles().isEmpty()) {
			// While entries remain, the map file is rewritten with only those, so the next resume
			// starts from there.
			try (FileWriter writer = new FileWriter(new File(lockedFiles.getGroupPath(), LOCKED_FILES_MAP_FILE))) {
				lockedFiles.store(writer);
			} catch (IOException e1) {
				logError("Could not update remaining locked files to copy", e1);
			}
		}
	}

	/**
	 * Returns the live map, so callers' changes affect what is copied and written.
	 */
	public Map<String, String> getLockedFiles() {
		return lockedFiles;
	}

	/**
	 * A repeated relative path replaces the earlier value.
	 */
	public void markLocked(String relPath, String srcFileName) {
		lockedFiles.put(relPath, srcFileName);
	}

	public boolean hasLockedFiles() {
		return !lockedFiles.isEmpty();
	}

	/**
	 * Builds the group folder as id_version under the storage root; for example, id "a.b" with
	 * version 1.0.0 gives "a.b_1.0.0". Without an artifact key it logs the "iu" entry's id and
	 * returns the root itself.
	 */
	public static String getLockedFilesStorage(Map<String, Object> parameters) {
		File result = getLockedFilesStorage();

		// try to get artifact ID - add sub-folder
		IArtifactKey artifactKey = (IArtifactKey) parameters.get("artifact");
		if (artifactKey != null) {
			result = new File(result, artifactKey.getId() + "_" + artifactKey.getVersion());
		} else {
			Util.logError(((IInstallableUnit) parameters.get("iu")).getId() + " has no artifact key");
		}

		return result.getAbsolutePath();
	}

	public static File getLockedFilesStorage() {
		return P2UiActivator.getContext().getBundle().getDataFile(lockedFilesMapDir);
	}

	/**
	 * A tracker is opened and closed for each message; the log service must be available at that
	 * time.
	 */
	private static void log(int level, String message, Throwable exception) {
		BundleContext context = P2UiActivator.getContext();

		ServiceTracker<ExtendedLogService, ExtendedLogService> logTracker =
				new ServiceTracker<>(context, ExtendedLogService.class, null);
		logTracker.open();

		ExtendedLogService service = logTracker.getService();
		service.getLogger("org.eclipse.equinox.logger").log(level, message, exception);

		logTracker.close();
	}

	private static void logError(String message, Throwable t) {
		log(ExtendedLogService.LOG_ERROR, message, t);
	}

	private static void logWarning(String message) {
		log(ExtendedLogService.LOG_WARNING, message, null);
	}

	/**
	 * Children are deleted first so each directory is empty before its own delete; failures are
	 * only logged.
	 */
	private static void deleteFolder(File directory) {
		if (directory.isDirectory()) {
			for (File oldFile : directory.listFiles()) {
				deleteFolder(new File(directory, oldFile.getName()));
			}
			if (!directory.delete()) {
				logWarning(String.format("Cannot delete %s%n", directory));
			}
		} else {
			if (!directory.delete()) {
				logWarning(String.format("Cannot delete %s%n", directory));
			}
		}
	}

	/**
	 * Replaces any earlier map file in destFolder with the whole in-memory map. It does nothing if
	 * no files are marked or the folder cannot be made, and I/O errors go to Util rather than
	 * being thrown.
	 */
	public void createLockedFilesMapFile(String destFolder) {
		if (!hasLockedFiles()) {
			return;
		}
		if (!createDestinationFolder(destFolder)) {
			return;
		}

		String destAbsPath = destFolder + File.separator + LOCKED_FILES_MAP_FILE;

		FileOutputStream fos = null;
		try {
			File lf = new File(destAbsPath);
			if (lf.exists()) {
				lf.delete();
			}
			lf.createNewFile();
			fos = new FileOutputStream(lf);
			Properties lockedFilesToBeInstalled = new Properties();
			lockedFilesToBeInstalled.putAll(lockedFiles);
			lockedFilesToBeInstalled.store(fos, "Locked Files Map Info:");
		} catch (IOException ioe) {
			Util.createErrorMessage(ioe.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Util.logError(e.getMessage());
				}
			}
		}
	}

	private static boolean createDestinationFolder(String destFolder) {
		File destFolderFile = new File(destFolder);
		if (!destFolderFile.exists()) {
			if (!destFolderFile.mkdirs()) {
				Util.logError(Messages.FreescaleInstall_CreateLockedFilesFolderFailure);
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies each marked file to the same relative path under destFolder; for example, unzip
	 * folder "/u", entry "bin/x.dll" and destFolder "/g" copy "/u/bin/x.dll" to "/g/bin/x.dll". It
	 * returns false when nothing is marked or at the first failure, leaving earlier copies in
	 * place, and true only if every entry was copied.
	 */
	public boolean copyLockedFiles(String srcFolder, String destFolder) {
		if (!hasLockedFiles()) {
			return false;
		}
		if (!createDestinationFolder(destFolder)) {
			return false;
		}

		for (Entry<String, String> entry : lockedFiles.entrySet()) {
			final String relPath = entry.getKey();

			String srcAbsPath = unzipFolder + File.separator + relPath;
			File srcFile = new File(srcAbsPath);
			if (!srcFile.exists()) {
				Util.logError(Messages.FreescaleInstall_InvalidFilePath);
				return false;
			}

			String destAbsPath = destFolder + File.separator + relPath;
			File destFile = new File(destAbsPath);

			// The result is ignored; a parent folder that could not be made shows up as a failure
			// in createNewFile.
			createDestinationFolder(destFile.getParent());

			if (destFile.exists()) {
				destFile.delete();
			}

			try {
				destFile.createNewFile();
			} catch (IOException e) {
				Util.logError(Messages.FreescaleInstall_CreateDestFileFailure);
				return false;
			}

			try {
				Util.copyFile(srcFile, destFile);
			} catch (IOException e) {
				Util.logError(Messages.FreescaleInstall_CopyLockedFileFailure);
				return false;
			}
		}

		return true;
	}

	public void setUnzipFolder(String unzipFolder) {
		this.unzipFolder = unzipFolder;
	}

	public String getUnzipFolder() {
		return unzipFolder;
	}

}
