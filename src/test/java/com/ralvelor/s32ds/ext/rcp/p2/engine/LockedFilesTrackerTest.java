/*
 * Checks that restarting the bundle resumes parked locked files. The start copies those it can and
 * leaves the rest listed as external locked files until a later recopy.
 */
package com.ralvelor.s32ds.ext.rcp.p2.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class LockedFilesTrackerTest {

	@Test
	public void bundleStartResumesLockedFiles() throws Exception {
		File dir = Files.createTempDirectory("dest").toFile();
		File dest = new File(dir, "a.txt");
		// A non-empty folder where b.txt goes can't be replaced, so b.txt keeps waiting.
		File blocked = new File(dir, "b.txt");
		File inside = new File(blocked, "in");
		inside.mkdirs();
		File group = LockedStorage.group("tool_1.0.0", "bin/a.txt", dest.getPath(), "bin/b.txt", blocked.getPath());

		Bundle bundle = FrameworkUtil.getBundle(LockedFilesTracker.class);
		// A stop and start runs the bundle's start-up work on the groups already stored.
		bundle.stop();
		bundle.start();

		assertEquals("bin/a.txt", Files.readString(dest.toPath()));
		assertEquals(List.of(blocked.getPath()), List.copyOf(LockedFilesTracker.getExternalLockedFiles()));

		// File.delete removes only empty folders, so the inner one goes first.
		inside.delete();
		blocked.delete();
		LockedFilesTracker.recopyLockedFiles();

		assertEquals("bin/b.txt", Files.readString(blocked.toPath()));
		assertFalse(group.exists());
	}
}
