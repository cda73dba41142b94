/*
 * Runs this bundle's workbench startup hook against groups of locked files made by LockedStorage.
 * Each test checks the dialog the hook shows and what becomes of the parked files for the button
 * pressed. With two files, the dialog uses the plural message and OK copies both files to their
 * destinations. With one file, the singular message appears and Ignore leaves the file parked.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.s32ds.ext.rcp.jface.Dialogs;
import com.ralvelor.s32ds.ext.rcp.p2.engine.ExtRcpP2Engine;
import com.ralvelor.s32ds.ext.rcp.p2.engine.LockedFilesTracker;
import com.ralvelor.s32ds.ext.rcp.p2.engine.LockedStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class LockedFilesHandlingStartupTest {

	/**
	 * Runs the startup hook that this bundle registers on a thread of its own, as the workbench
	 * does, and answers its dialogs.
	 */
	private static List<List<String>> start(String button) throws Exception {
		// Picks the first org.eclipse.ui.startup contribution from this bundle; get() throws if
		// the bundle registers none.
		IConfigurationElement startup = Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
				.filter(element -> element.getContributor().getName().equals(ExtRcpP2Engine.BUNDLE_SYMBOLIC_NAME)).findFirst().get();
		IStartup hook = (IStartup) startup.createExecutableExtension("class");
		PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive();
		Dialogs dialogs = new Dialogs(button);
		try {
			// earlyStartup runs off the UI thread while this thread spins the event loop for two
			// seconds, so Dialogs can answer.
			new Thread(hook::earlyStartup).start();
			Dialogs.spin(2000);
		} finally {
			dialogs.stop();
		}
		return dialogs.seen;
	}

	@Test
	public void okRecopiesTheListedFiles() throws Exception {
		File dir = Files.createTempDirectory("dest").toFile();
		String a = dir + "/a.txt";
		String b = dir + "/b.txt";
		// The arguments are the group name, then pairs of a stored relative path and its
		// destination. As the reads below show, each stored file holds its own relative path.
		File group = LockedStorage.group("two_1.0.0", "a.txt", a, "lib/b.txt", b);

		List<List<String>> seen = start(IDialogConstants.OK_LABEL);

		assertEquals(1, seen.size());
		assertEquals(Messages.LockedFilesHandlingStartup_lockedFilesFound, seen.get(0).get(0));
		// The two paths follow the title in no fixed order, so they are compared as a set.
		assertEquals(Set.of(a, b), Set.copyOf(seen.get(0).subList(1, 3)));
		assertEquals("a.txt", Files.readString(new File(a).toPath()));
		assertEquals("lib/b.txt", Files.readString(new File(b).toPath()));
		assertFalse(group.exists());
	}

	@Test
	public void ignoreLeavesTheFileWaiting() throws Exception {
		String a = Files.createTempDirectory("dest").toFile() + "/a.txt";
		File group = LockedStorage.group("one_1.0.0", "a.txt", a);

		List<List<String>> seen = start(IDialogConstants.IGNORE_LABEL);

		assertEquals(List.of(Messages.LockedFilesHandlingStartup_lockedFileFound, a), seen.get(0));
		assertTrue(new File(group, "a.txt").exists());
		assertFalse(new File(a).exists());
		// Copies the still-parked file out so it does not carry over into later tests.
		LockedFilesTracker.recopyLockedFiles();
	}
}
