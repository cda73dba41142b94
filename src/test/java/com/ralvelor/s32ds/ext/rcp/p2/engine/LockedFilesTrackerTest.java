package com.ralvelor.s32ds.ext.rcp.p2.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class LockedFilesTrackerTest {

	@Test
	public void bundleStartResumesLockedFiles() throws Exception {
		File dest = new File(Files.createTempDirectory("dest").toFile(), "a.txt");
		File group = LockedStorage.group("tool_1.0.0", "bin/a.txt", dest.getPath());

		Bundle bundle = FrameworkUtil.getBundle(LockedFilesTracker.class);
		bundle.stop();
		bundle.start();

		assertEquals("bin/a.txt", Files.readString(dest.toPath()));
		assertFalse(group.exists());
	}
}
