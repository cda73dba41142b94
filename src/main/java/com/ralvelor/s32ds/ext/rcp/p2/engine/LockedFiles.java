/*
 * Holds one pending group of staged locked files: the group folder and a map from each file's path
 * relative to that folder to its absolute destination. create fills the map from a properties
 * file. The map is live, so a caller can remove copied entries and then call store to write back
 * only what remains.
 */
package com.ralvelor.s32ds.ext.rcp.p2.engine;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class LockedFiles {

	private final File groupPath;

	private final Map<String, String> files = new HashMap<>();

	private LockedFiles(File groupPath) {
		this.groupPath = groupPath;
	}

	public Map<String, String> getFiles() {
		return files;
	}

	public File getGroupPath() {
		return groupPath;
	}

	public void store(FileWriter fileWriter) throws IOException {
		Properties props = new Properties();
		props.putAll(files);
		props.store(fileWriter, "Locked Files Map Info (Remaining):");
	}

	public static LockedFiles create(File childFile, File lockedMap) throws IOException {
		LockedFiles result = new LockedFiles(childFile);
		try (FileReader reader = new FileReader(lockedMap)) {
			Properties props = new Properties();
			props.load(reader);
			props.forEach((k, v) -> result.files.put((String) k, (String) v));
		}
		return result;
	}

}
