/*
 * Runs short sh scripts through TerminalMonitoredProcess with a callback that logs each event. The
 * tests check line order before close, dropping of skipped lines, and destroy of a shell that
 * ignores SIGTERM.
 */
package com.zalnoren.util.process;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The process layer, on short sh commands.
 */
public class MonitoredProcessTest {

	/** What the callback was told, in order */
	private final Vector told = new Vector();

	/**
	 * Wraps the script in sh -c and appends each callback event to told as a prefixed string.
	 */
	private TerminalMonitoredProcess run(String script) throws Exception {
		return new TerminalMonitoredProcess(new String[] { "sh", "-c", script }, null, null, 10, false,
		                                    new TerminalMonitoredProcessCallback() {
			public void onOutLine(String line, TerminalMonitoredProcess process) {
				told.addElement("out " + line);
			}
			public void onErrLine(String line, TerminalMonitoredProcess process) {
				told.addElement("err " + line);
			}
			public void onClose(MonitoredProcess process) {
				told.addElement("close");
			}
			public void onCloseHang(MonitoredProcess process) {
				told.addElement("hang");
			}
		});
	}

	@Test
	public void linesReachTheCallbackBeforeClose() throws Exception {
		// A CRLF line is expected back as plain four, and five, which has no newline, must still
		// arrive before close.
		TerminalMonitoredProcess process = run("echo one; echo two >&2; sleep 0.2; echo three; printf 'four\\r\\nfive'");
		long start = System.currentTimeMillis();
		process.waitFor(10000);
		assertTrue("waitFor returns when the process has ended", System.currentTimeMillis() - start < 5000);
		assertFalse(process.isRunning());
		Vector out = new Vector();
		// stderr's place among stdout lines is not fixed, so it is filtered out here and only
		// checked for presence.
		for (int i = 0; i < told.size(); i++)
			if ( !told.elementAt(i).equals("err two") )
				out.addElement(told.elementAt(i));
		assertEquals(Arrays.asList(new String[] { "out one", "out three", "out four", "out five", "close" }), out);
		assertTrue(told.contains("err two"));
	}

	@Test
	public void skippedLinesAreDropped() throws Exception {
		TerminalMonitoredProcess process = run("sleep 0.3; echo early; sleep 1; echo late");
		// The line printed at about 300 ms is expected to be dropped and the one at about 1300 ms
		// kept.
		process.skipLines(800);
		process.waitFor(5000);
		assertEquals(Arrays.asList(new String[] { "out late", "close" }), told);
	}

	@Test
	public void destroyOfAProcessThatIgnoresTerm() throws Exception {
		TerminalMonitoredProcess process = run("trap '' TERM; echo ready; sleep 3");
		// Waiting for ready ensures the TERM trap is set before destroy.
		while ( !told.contains("out ready") )
			Thread.sleep(10);
		assertEquals(Integer.MIN_VALUE, process.destroy(500));
		assertTrue(told.contains("hang"));
		assertTrue(process.isRunning());
		assertFalse(told.contains("close"));
	}
}
