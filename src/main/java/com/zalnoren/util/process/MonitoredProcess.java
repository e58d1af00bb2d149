package com.zalnoren.util.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * A process that is started at once and watched by a thread of its own: the thread reads
 * standard output and standard error, so the process never blocks on them, sleeping readDelay
 * milliseconds whenever nothing is waiting, and calls the callback's onClose once the process has
 * ended and its output has been read.
 */
public class MonitoredProcess {

	// Fields ----------------------------------------------------------------------------------------------

	protected final Process process;
	protected final MonitoredProcessCallback callback;
	private final int readDelay;
	private final boolean runGC;
	private final Thread monitor;

	// Constructors ----------------------------------------------------------------------------------------

	/**
	 * @param cmd the command and its arguments
	 * @param readDelay milliseconds the reading thread sleeps when no output is waiting
	 * @param runGC true to run System.gc() when the process has ended
	 * @param cb told when the process ends, or null
	 */
	public MonitoredProcess(String[] cmd, int readDelay, boolean runGC, MonitoredProcessCallback cb) throws IOException {
		this(cmd, null, null, readDelay, runGC, cb);
	}

	/**
	 * @param envp the environment, or null for the current one
	 * @param dir the working folder, or null for the current one
	 */
	protected MonitoredProcess(String[] cmd, String[] envp, File dir, int readDelay, boolean runGC, MonitoredProcessCallback cb) throws IOException {
		this.process = Runtime.getRuntime().exec(cmd, envp, dir);
		this.callback = cb;
		this.readDelay = readDelay;
		this.runGC = runGC;
		this.monitor = new Thread(new Runnable() {
			public void run() {
				monitor();
			}
		}, "MonitoredProcess " + cmd[0]);
		this.monitor.setDaemon(true);
		this.monitor.start();
	}

	// ---------------------------------------------------------------------------------------------------

	public boolean isRunning() {
		return process.isAlive();
	}

	/**
	 * Returns when the process has ended and all its output has been handed on, or when millis
	 * have passed.
	 */
	public void waitFor(int millis) throws InterruptedException {
		if ( Thread.currentThread() == monitor )
			process.waitFor(millis, TimeUnit.MILLISECONDS);
		else
			monitor.join(millis);
	}

	/**
	 * Asks the process to end and waits up to millis for it.
	 * @return its exit value, or Integer.MIN_VALUE (after onCloseHang) when it still runs
	 */
	public int destroy(int millis) {
		process.destroy();
		try {
			waitFor(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if ( process.isAlive() ) {
			if ( callback != null )
				callback.onCloseHang(this);
			return Integer.MIN_VALUE;
		}
		return process.exitValue();
	}

	/**
	 * Called on the reading thread for each line the process prints; this class drops it.
	 * @param err true for a line of standard error
	 */
	protected void handleLine(String line, boolean err) {
	}

	// Private methods -----------------------------------------------------------------------------------

	private void monitor() {
		LineReader out = new LineReader(process.getInputStream(), false);
		LineReader err = new LineReader(process.getErrorStream(), true);
		try {
			boolean ended = false;
			while ( true ) {
				boolean read = out.read() | err.read();
				if ( !read ) {
					if ( ended )
						break;
					ended = !process.isAlive(); // one more read after the end takes what is left
					if ( !ended )
						Thread.sleep(readDelay);
				}
			}
			out.end();
			err.end();
		} catch (IOException e) {
			// destroy closed the streams: what the process prints from now on is dropped
		} catch (InterruptedException e) {
		}
		try {
			process.waitFor(); // after destroy, the process may still run
			out.in.close();
			err.in.close();
			process.getOutputStream().close();
		} catch (Exception e) {
		}
		if ( runGC )
			System.gc();
		if ( callback != null )
			callback.onClose(this);
	}

	/**
	 * Splits one output stream into lines, without blocking; a line ends at \n, \r or \r\n.
	 */
	private final class LineReader {
		final InputStream in;
		private final boolean err;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();
		private boolean afterCR;

		LineReader(InputStream in, boolean err) {
			this.in = in;
			this.err = err;
		}

		/** Hands on each line that what is waiting ends; returns true if anything was read */
		boolean read() throws IOException {
			boolean read = false;
			while ( in.available() > 0 ) {
				int c = in.read();
				read = true;
				if ( c == '\r' || (c == '\n' && !afterCR) ) {
					handleLine(line.toString(), err);
					line.reset();
				} else if ( c != '\n' ) {
					line.write(c);
				}
				afterCR = c == '\r';
			}
			return read;
		}

		/** Hands on an unfinished last line */
		void end() {
			if ( line.size() > 0 )
				handleLine(line.toString(), err);
		}
	}
}
