package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.Platform;

/**
 * 
 * Class used to check if a particular process is running or not
 * 
 */
public class ProcessCheckRunner {

	public static void main(String[] args) {
		try {
			// With an empty install folder every path matches the prefix, so any process with that
			// name counts.
			System.out.format("CCS %s running\n", isProcessRunning("ccs", "")?"is":"is not"); //$NON-NLS-1$
		} catch (IOException err){
			err.printStackTrace();
		}
	}
	
	/**
	 * to determine if a process is running on the PC
	 * 
	 * @return true if the process is running
	 */
	public static boolean getProcessRunning(String process, String installFolder)
				throws IOException {
		return isProcessRunning(process, installFolder);
	}

	/**
	 * 
	 * @param processName
	 *            the name of the process to be checked
	 * @param installFolder
	 *            the path where the ".exe" of the program resides
	 * @throws IOException
	 *             in case of an error that is neither the absence of the
	 *             process, nor the installFolder absence
	 */
	private static boolean isProcessRunning(String processName,
			String installFolder) throws IOException {
		// Every OS other than Linux, including macOS, takes the wmic path.
		if (Platform.getOS().equals(Platform.OS_LINUX)) {
			return isLinuxProcessRunning(processName, installFolder);
		}
		else {
			return isWindowsProcessRunning(processName, installFolder);
		}
	}
	
	/**
	 * Check for Linux/Unix running processes
	 * @param processName the name of the process to be checked
	 * @param installFolder the folder the process executable must reside in
	 * @return true if the process is running from the given folder
	 * @throws IOException in case the process listing fails
	 */
	private static boolean isLinuxProcessRunning(String processName,
			String installFolder) throws IOException {
		// the process name is passed to the shell as a positional argument, not as part of the script
		String[] command = {"/bin/sh", "-c", "ps -e | grep -- \"$1\"", "sh", processName}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// grep only filters by substring; the exact name match is done on each line below.
		Process p = Runtime.getRuntime().exec(command); 
		String line, procPath;
		String[] tokens;
		BufferedReader input = null;
		try {
			// Closing the child's stdin keeps it from waiting for input.
			p.getOutputStream().close();
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = input.readLine()) != null) {
				// "ps -e" output example for process named "nxp" 
				// 4416 ?        00:00:00 nxp
				tokens = line.trim().split(" +"); //$NON-NLS-1$	
				// Keep only process path from output 
				if (tokens.length > 0) {
					// The last token is the command name, or a full path on some systems.
					procPath = tokens[tokens.length - 1];	// ex: /opt/nxp/...
					String[] pathSegs = procPath.split("/"); //$NON-NLS-1$
					// Last segment should be the process name
					// Some Linux distros [like Debian] show a full
					// process path in the output of the "ps" listing command
					if ((pathSegs.length > 0 ) && (pathSegs[pathSegs.length - 1].equalsIgnoreCase(processName))) {							
						// The readlink output has its own reader, so the listing goes on with the
						// next process when this one runs from another folder.
						// Resolve the executable of the current process
						Process link = Runtime.getRuntime().exec("readlink -f /proc/"+tokens[0]+"/exe");  // tokens[0] contains PID [Process ID]	//$NON-NLS-1$ //$NON-NLS-2$
						try (BufferedReader linkInput = new BufferedReader(new InputStreamReader(link.getInputStream()))) {
							while((line = linkInput.readLine()) != null){							
								if((line.startsWith(installFolder))){
									return true;								
								}
							}
						}
					}					
				}
			}
			return false;
		} finally {
			input.close();
		}
	}
	
	/**
	 * Check for Windows os (only) running processes
	 * @param processName the name of the process to be checked
	 * @param installFolder the folder the process executable must reside in
	 * @return true if the process is running from the given folder
	 * @throws IOException if the folder is not a directory or the process listing fails
	 */
	private static boolean isWindowsProcessRunning(String processName, String installFolder) throws IOException {

		// wmic matches the image name with its extension. The case-insensitive check avoids
		// producing "x.exe.exe".
		if (!processName.toLowerCase().endsWith(".exe")) { //$NON-NLS-1$
			processName += ".exe"; //$NON-NLS-1$ 
		}

		// Canonical form makes the prefix comparison match the paths wmic prints. A missing folder
		// cannot hold a running executable, so the answer is false.
		File f = new File(installFolder).getCanonicalFile();
		if (!f.exists()) {
			return false;
		}
		
		if (!f.isDirectory()) {
			throw new IOException(
					"Invalid [not a directory] installation folder argument: " + installFolder); //$NON-NLS-1$
		}
		installFolder = f.getAbsolutePath();

		String line;
		// Each output line is one executable path. A prefix match means executables in subfolders
		// count too.
		Process p = Runtime.getRuntime().exec(
				"wmic process where name='" + processName + "' get ExecutablePath"); //$NON-NLS-1$ //$NON-NLS-2$
		BufferedReader input = null;
		try {
			// Closing stdin lets wmic finish instead of waiting for input.
			p.getOutputStream().close();
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = input.readLine()) != null) {
				if (line.startsWith(installFolder)) {
					return true;
				}
			}
			return false;
		} finally {
			input.close();
		}
	}
}
