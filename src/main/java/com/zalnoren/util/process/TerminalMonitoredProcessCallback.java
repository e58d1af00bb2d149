package com.zalnoren.util.process;

/**
 * Also receives each line a TerminalMonitoredProcess prints, in order.
 */
public interface TerminalMonitoredProcessCallback extends MonitoredProcessCallback {

	public void onOutLine(String line, TerminalMonitoredProcess process);

	public void onErrLine(String line, TerminalMonitoredProcess process);
}
