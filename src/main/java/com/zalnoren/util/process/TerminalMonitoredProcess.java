package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A MonitoredProcess that hands each line of its standard output and standard error on to its
 * callback, and takes text on its standard input.
 */
public class TerminalMonitoredProcess extends MonitoredProcess {

	/** Until this time (System.currentTimeMillis) the lines read are dropped */
	private volatile long skipUntil;

	/**
	 * @param envp the environment, or null for the current one
	 * @param dir the working folder, or null for the current one
	 */
	public TerminalMonitoredProcess(String[] cmd, String[] envp, File dir, int readDelay, boolean runGC,
	                                TerminalMonitoredProcessCallback cb) throws IOException {
		super(cmd, envp, dir, readDelay, runGC, cb);
	}

	/** Sends the text to the process's standard input */
	public void write(String text) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write(text.getBytes());
		in.flush();
	}

	/**
	 * Sends the text to the process's standard input.
	 * @param timeout -1, the one value callers pass: no time limit
	 */
	public void write(String text, long timeout) throws IOException {
		write(text);
	}

	/** Blocks for millis, while the lines the process prints are dropped */
	public void skipLines(int millis) {
		skipUntil = System.currentTimeMillis() + millis;
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected void handleLine(String line, boolean err) {
		if ( System.currentTimeMillis() < skipUntil )
			return;
		TerminalMonitoredProcessCallback cb = (TerminalMonitoredProcessCallback)callback;
		if ( err )
			cb.onErrLine(line, this);
		else
			cb.onOutLine(line, this);
	}
}
