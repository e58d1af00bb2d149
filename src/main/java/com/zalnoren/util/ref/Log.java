package com.zalnoren.util.ref;

/**
 * A player's log: it prints to standard error only while print-on-console is on, and debug lines
 * only while debug is on.
 */
public class Log {

	private boolean debug;
	private boolean printOnConsole;

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void debug(String message, Throwable t) {
		if ( debug )
			print("DEBUG", message, t);
	}

	public void info(String message) {
		print("INFO", message, null);
	}

	public void warning(String message, Throwable t) {
		print("WARNING", message, t);
	}

	public void error(String message, Throwable t) {
		print("ERROR", message, t);
	}

	private void print(String level, String message, Throwable t) {
		if ( !printOnConsole )
			return;
		System.err.println(level + " " + message);
		if ( t != null )
			t.printStackTrace();
	}
}
