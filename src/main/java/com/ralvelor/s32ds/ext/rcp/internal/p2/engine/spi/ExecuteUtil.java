/*
 * Builds an OS-specific command array from an interpreter and an argument string and runs it in
 * the given directory. While it waits for the process, it consumes the output and error streams on
 * separate threads. The exit status is reduced to 1 for success and 0 for anything else.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public class ExecuteUtil {

	/**
	 * Example: on win32 with interpreter "cmd.exe" and args "dir", the array is {"cmd.exe", "/C",
	 * "dir"}. Any Throwable, including a failed launch or an interrupted wait, is logged and
	 * returns 0.
	 */
	public static int executeCommand(String args, String workingDir, String cmdInterpreter, boolean isScript) {
		try {
			String osName = Platform.getOS();
			Util.log(IStatus.INFO, "osName: " + osName) ;
			String[] cmd = null;
			
			if ("win32".equals(Platform.getOS())) {
				cmd = new String[3];
				cmd[0] = cmdInterpreter;
				cmd[1] = "/C";
				cmd[2] = args;
				Util.log(IStatus.INFO, "Execute: " + cmd[0] + " " + cmd[1] + " " + cmd[2]) ;
			} else if ("linux".equals(Platform.getOS())) {
				if (isScript) {
					cmd = new String[2];
					cmd[0] = cmdInterpreter;
					cmd[1] = args;
					Util.log(IStatus.INFO, "Execute: " + cmd[0] + " " + cmd[1]) ;
				} else {
					cmd = new String[3];
					cmd[0] = cmdInterpreter;
					cmd[1] = "-c";
					cmd[2] = args;

					Util.log(IStatus.INFO, "Execute: " + cmd[0] + " " + cmd[1] + " " + cmd[2]) ;
				}
			} else if ("unknown".equals(Platform.getOS())) {
				Util.logError("Unknown OS Platform!");
				return 0;
			}

			// cmd is still null for any OS other than win32, linux or unknown, for example macosx,
			// so nothing is run.
			if (cmd == null)
				return 0;

			Runtime rt = Runtime.getRuntime();
			File workingDirPath = new File(workingDir);
			Process proc = rt.exec(cmd, null, workingDirPath);

			// Both streams are handed to gobbler threads that start before waitFor, so output is
			// consumed while the process runs instead of filling its pipe buffers.
			StreamGobbler errorGobbler = new StreamGobbler(
					proc.getErrorStream(), StreamGobbler.TYPE.ERROR);
			StreamGobbler outputGobbler = new StreamGobbler(
					proc.getInputStream(), StreamGobbler.TYPE.OUTPUT);

			errorGobbler.start();
			outputGobbler.start();

			int exitVal = proc.waitFor();

			// Joining lets both readers finish handling the output before the exit value is
			// logged.
			errorGobbler.join();
			outputGobbler.join();

			Util.log(exitVal == 0 ? IStatus.INFO : IStatus.ERROR, "ExitValue: " + exitVal) ;

			if (exitVal == 0) {
				return 1;
			} else {
				return 0;
			}

		} catch (Throwable t) {
			Util.logError(t.getMessage(), t);
			return 0;
		}
	}
	
}
