package com.zalnoren.util.process;

/**
 * Told when a MonitoredProcess ends, or does not end when asked to.
 */
public interface MonitoredProcessCallback {

	/** Called once, when the process has ended and all its output has been handed on */
	public void onClose(MonitoredProcess process);

	/** Called when destroy could not end the process in the time given */
	public void onCloseHang(MonitoredProcess process);
}
