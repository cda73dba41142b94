package com.ralvelor.s32ds.ext.rcp.p2.engine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Lays out group folders in the locked-files storage as an install leaves them.
 */
public class LockedStorage {

	/**
	 * Makes the group folder with each file waiting under its relative path; pairs of relative
	 * path and destination, one waiting file each.
	 */
	public static File group(String name, String... relAndDest) throws IOException {
		File group = new File(LockedFilesTracker.getLockedFilesStorage(), name);
		Properties map = new Properties();
		for (int i = 0; i < relAndDest.length; i += 2) {
			File waiting = new File(group, relAndDest[i]);
			waiting.getParentFile().mkdirs();
			Files.writeString(waiting.toPath(), relAndDest[i]);
			map.put(relAndDest[i], relAndDest[i + 1]);
		}
		try (FileWriter writer = new FileWriter(new File(group, LockedFilesTracker.DS_PREFIX + "locked_map.lck"))) {
			map.store(writer, null);
		}
		return group;
	}
}
