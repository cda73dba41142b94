/*
 * Runs each action of the touchpoint through a real p2 engine install, with instruction strings
 * such as "unzip(source:...,target:...);" built from temporary folders and zips that Engine makes.
 * Each test checks the files left on disk and the severity of the returned status: ERROR for a
 * failing action, CANCEL where an action cancels, and OK otherwise. The execute and processcheck
 * tests need /bin/sh, /bin/sleep and /proc, so they expect a Linux-like system.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.s32ds.ext.rcp.jface.Dialogs;
import com.ralvelor.s32ds.ext.rcp.p2.engine.LockedFilesTracker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.Test;

/**
 * Each action as the p2 engine runs it from a unit's install instructions.
 */
public class ActionsTest {

	private static File folder() throws Exception {
		// "target" is only a name prefix, and nothing here deletes the folder afterwards.
		return Files.createTempDirectory("target").toFile();
	}

	private static File write(File file, String content) throws Exception {
		// Creates missing parent folders so that nested paths such as extra/devices.xml can be
		// written.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void unzipExtractsRecordsAndMerges() throws Exception {
		File target = folder();
		// Three entries: a file, an empty folder entry, and a file inside that folder.
		File zip = Engine.zip("a.txt", "A", "dir/", "", "dir/b.txt", "B");
		File base = write(new File(target, "base.txt"), "base\n");
		IProfile profile = Engine.profile();
		IInstallableUnit unit = Engine.unit("unzip(source:" + zip + ",target:" + target + ",mergeBase:" + base + ",mergeExtra:" + target + "/a.txt);", null);

		assertTrue(Engine.install(profile, unit).isOK());

		assertEquals("B", read(new File(target, "dir/b.txt")));
		// The unzip records what it extracted as a unit property keyed "copied|zip|target". As the
		// assertion below shows, each path, the folder included, is followed by "|".
		String copied = Engine.stored(profile).getInstallableUnitProperty(unit, "copied|" + zip + "|" + target);
		assertEquals(target + "/a.txt|" + target + "/dir|" + target + "/dir/b.txt|", copied);
		// The merge runs after extraction: appending a.txt's "A" to "base\n" gives "base\nA".
		assertEquals("base\nA", read(base));
		// A missing archive fails the unzip, and nothing is merged after it.
		String missing = "unzip(source:" + target + "/none.zip,target:" + target + ",mergeBase:" + base + ",mergeExtra:" + target + "/a.txt);";
		// Uses a fresh profile and unit, and the base keeps its earlier content.
		assertEquals(IStatus.ERROR, Engine.install(missing).getSeverity());
		assertEquals("base\nA", read(base));
	}

	@Test
	public void copyInstallsTheArtifactAndKeepsLockedFiles() throws Exception {
		File target = folder();
		new File(target, "bin/locked.txt").mkdirs();
		// The folder made above stands where bin/locked.txt would go, so that entry cannot be
		// written and is parked instead.
		IArtifactKey key = Engine.artifact("tool", Engine.zip("bin/a.txt", "A", "bin/locked.txt", "L"));
		// A snapshot of the temp folder, compared after the install to show the copy leaves
		// nothing behind there.
		String[] temp = new File(Util.getTempFolder()).list();

		// "@artifact" reads artifact.location, which initializeOperand fills. Passing the
		// repository URI lets the engine fetch the artifact into the download cache first.
		IStatus status = Engine.install(Engine.profile(), Engine.unit("copy(source:@artifact,target:" + target + ",overwrite:true);", key), Engine.repository);

		assertTrue(status.toString(), status.isOK());
		assertEquals("A", read(new File(target, "bin/a.txt")));
		assertEquals(Arrays.asList(temp), Arrays.asList(new File(Util.getTempFolder()).list()));
		// Parked files are grouped under the artifact id and version, here tool_1.0.0.
		File group = new File(LockedFilesTracker.getLockedFilesStorage(), "tool_1.0.0");
		assertEquals("L", read(new File(group, "bin/locked.txt")));
		// Puts the parked file where the empty folder stood; the group folder is gone afterwards.
		LockedFilesTracker.recopyLockedFiles();
		assertEquals("L", read(new File(target, "bin/locked.txt")));
		assertFalse(group.exists());
		// Without a target the copy fails, and the merge after it doesn't hide that.
		File base = write(new File(target, "base.txt"), "base");
		// This instruction string has no target key.
		String untargeted = "copy(source:" + Engine.zip("a.txt", "A") + ",mergeBase:" + base + ",mergeExtra:" + target + "/bin/a.txt);";
		assertEquals(IStatus.ERROR, Engine.install(untargeted).getSeverity());
		assertEquals("base", read(base));
	}

	@Test
	public void mergeAppendsTextAndMergesXml() throws Exception {
		File dir = folder();
		File text = write(new File(dir, "base.txt"), "1\n");
		File xml = write(new File(dir, "base.xml"), "<r><a/></r>");
		File devices = write(new File(dir, "devices.xml"), "<r><device><d><name>A</name></d></device></r>");
		write(new File(dir, "extra.txt"), "2\n");
		write(new File(dir, "extra.xml"), "<r><a/><b/></r>");
		write(new File(dir, "extra/devices.xml"), "<r><device><d><name>a</name></d><d><name>B</name></d></device></r>");

		assertTrue(Engine.install("merge(mergeBase:" + text + ",mergeExtra:" + dir + "/extra.txt);").isOK());
		// Only <b/> is missing from the base, so only it is appended. endsWith allows for whatever
		// the writer puts before the root.
		assertTrue(Engine.install("merge(mergeBase:" + xml + ",mergeExtra:" + dir + "/extra.xml);").isOK());
		// With FPDevices, as the expected result shows, the extra "a" counts as a duplicate of
		// "A", so only B is added.
		assertTrue(Engine.install("merge(mergeBase:" + devices + ",mergeExtra:" + dir + "/extra/devices.xml,mergeExtraArgument:FPDevices);").isOK());

		assertEquals("1\n2\n", read(text));
		assertTrue(read(xml), read(xml).endsWith("<r><a/><b/></r>"));
		assertTrue(read(devices), read(devices).endsWith("<r><device><d><name>A</name></d><d><name>B</name></d></device></r>"));
		// A missing base makes the merge cancel rather than fail.
		assertEquals(IStatus.CANCEL, Engine.install("merge(mergeBase:" + dir + "/none.txt,mergeExtra:" + dir + "/extra.txt);").getSeverity());
	}

	@Test
	public void executeRunsTheCommandAndCancelsOnFailure() throws Exception {
		File dir = folder();
		String command = ",commandInterpreter:/bin/sh);";

		// The shell runs in executeWD, so the redirect creates out.txt there.
		assertTrue(Engine.install("execute(executeCommand:echo hi > out.txt,executeWD:" + dir + command).isOK());
		assertEquals("hi\n", read(new File(dir, "out.txt")));
		// A non-zero exit code and a missing working folder both give CANCEL.
		assertEquals(IStatus.CANCEL, Engine.install("execute(executeCommand:exit 3,executeWD:" + dir + command).getSeverity());
		assertEquals(IStatus.CANCEL, Engine.install("execute(executeCommand:true,executeWD:" + dir + "/none" + command).getSeverity());
	}

	@Test
	public void removeDeletesATree() throws Exception {
		File dir = folder();
		write(new File(dir, "a/b/c.txt"), "c");

		assertTrue(Engine.install("remove(path:" + dir + ");").isOK());
		assertFalse(dir.exists());
		// Without a path, remove fails. The rollback test uses this to force a failed run.
		assertEquals(IStatus.ERROR, Engine.install("remove();").getSeverity());
	}

	@Test
	public void processcheckCancelsWhileTheProcessRuns() throws Exception {
		File dir = folder();
		String check = "processcheck(processName:s32sleep,target:" + dir + ",title:Busy,message:Close it.);";
		// One of the same name from another folder starts first, so ps lists it before the one checked.
		Process other = sleep(folder());
		Process process = sleep(dir);
		// Presses OK on the dialog that the check shows while the process runs.
		Dialogs dialogs = new Dialogs("OK");
		try {
			assertEquals(IStatus.CANCEL, Engine.install(check).getSeverity());
		} finally {
			for (Process running : Arrays.asList(other, process)) {
				running.destroy();
				running.waitFor();
			}
			dialogs.stop();
		}
		// The first dialog's title comes from the check's title parameter.
		assertEquals("Busy", dialogs.seen.get(0).get(0));
		// Once both processes have ended, the same check passes.
		assertTrue(Engine.install(check).isOK());
	}

	/** Runs a copy of sleep, named s32sleep, from the folder's bin. */
	private static Process sleep(File dir) throws Exception {
		File sleep = new File(dir, "bin/s32sleep");
		sleep.getParentFile().mkdirs();
		Files.copy(new File("/bin/sleep").toPath(), sleep.toPath());
		sleep.setExecutable(true);
		// ps right-aligns its PID column: the process waits for a PID of 5 digits or more before it
		// becomes the copy, so that no space stands before its PID.
		Process process = new ProcessBuilder("/bin/sh", "-c", "while [ $(sh -c 'echo $$') -lt 10000 ]; do :; done; exec \"$0\" 60", sleep.getPath()).start();
		// Polls /proc/<pid>/comm until the shell has exec'd into the copy, so the check never sees
		// the shell in its place.
		while (!Files.readString(Path.of("/proc/" + process.pid() + "/comm")).startsWith("s32sleep")) {
			Thread.sleep(100);
		}
		return process;
	}

	@Test
	public void rollbackRestoresWhatUnzipOverwrote() throws Exception {
		File target = folder();
		File old = write(new File(target, "a.txt"), "old");
		File zip = Engine.zip("a.txt", "new");
		File dir = folder();
		File extra = write(new File(dir, "extra.txt"), "+");
		// Each base holds its own name, so the checks after the rollback can tell whether it came
		// back.
		List<String> bases = Arrays.asList("unzip.txt", "copy.txt", "merge.txt");
		for (String name : bases) {
			write(new File(dir, name), name);
		}
		String merge = "mergeExtra:" + extra + ",mergeBase:" + dir;
		// All three actions merge "+" into a base of their own, and the unzip also overwrites
		// a.txt in target.
		String actions = "unzip(source:" + zip + ",target:" + target + "," + merge + "/unzip.txt);copy(source:" + zip + ",target:" + folder() + ",overwrite:true," + merge + "/copy.txt);merge(" + merge + "/merge.txt);";

		// The trailing remove() fails, so the engine rolls back the earlier actions of the unit.
		assertEquals(IStatus.ERROR, Engine.install(actions + "remove();").getSeverity());
		// The rollback brought back a.txt's content from before the unzip.
		assertEquals("old", read(old));
		// Each merge kept its base in the backup store, so the rollback puts it back.
		for (String name : bases) {
			assertEquals(name, read(new File(dir, name)));
		}
	}
}
