package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.IStatus;

/**
 * Reads a process's stream line by line, so the process never blocks on a full pipe, and logs
 * each line.
 */
public class StreamGobbler extends Thread {

	public enum TYPE {
		ERROR, OUTPUT
	}

	private final InputStream stream;

	private final TYPE type;

	public StreamGobbler(InputStream stream, TYPE type) {
		this.stream = stream;
		this.type = type;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Util.log(IStatus.INFO, type + "> " + line); //$NON-NLS-1$
			}
		} catch (IOException e) {
			Util.logError(e.getMessage(), e);
		}
	}
}
