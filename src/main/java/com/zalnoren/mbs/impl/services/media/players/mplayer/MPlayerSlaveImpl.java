package com.zalnoren.mbs.impl.services.media.players.mplayer;

import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.mbs.services.media.util.Util;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Drives mplayer in slave mode. init() runs a short-lived identification process, start() launches
 * the playback process, and commands are then written to its stdin, with replies arriving through
 * handleIO(). The state moves INITIAL, INITIALIZED, IDENTIFIED, then RUNNING and PAUSED in turns,
 * and cleanup() ends it at CLOSED.
 */
public class MPlayerSlaveImpl implements MPlayer {

	/**
	 * Prefixed to commands sent while paused, so they run without resuming playback; the trailing
	 * space separates it from the command.
	 */
	private static final String PAUSING_KEEP = "pausing_keep ";


	// Constants -----------------------------------------------------------------------------------------

	/**
	 * Time to wait when the process is initializing.
	 */
	private final int WAIT_TIME_INIT = Integer.getInteger("mmedia.mplayer.initTimeout", 1000).intValue();
	/** Maximum time to wait after sending a command to the process */
	private final int WAIT_TIME = Integer.getInteger("mmedia.mplayer.cmdTimeout", 3000).intValue();
	/**
	 * If the process does not return the expected response in time an
	 * exception is thrown. "MAX_ERROR_COUNT" is the number of consecutive
	 * such failures after which the process is killed. If the value is not
	 * positive, the process is never killed for this reason.
	 */
	final int MAX_ERROR_COUNT = Integer.getInteger("mmedia.mplayer.maxErrors", -1).intValue();
	/**
	 * After sending command to the process, a little wait interval is needed
	 * for the process to perform the command before sending next one.
	 */
	private final int CMD_DELAY = Integer.getInteger("mmedia.mplayer.cmdDelay", 250).intValue();
	/**
	 * The delay between read calls from MPlayer process.
	 */
	final int READ_DELAY = Integer.getInteger("mmedia.mplayer.readDelay", 10).intValue();
	/**
	 * How much time to wait for mplayer:-identify, millis
	 */
	private final int IDENTIFY_LIFETIME = Integer.getInteger("mmedia.mplayer.identify.lifeTime", 10000).intValue();


	// Fields -----------------------------------------------------------------------------------------------

    /** Number of consecutive errors */
    private int errorCount;
    /** Path to mplayer executable file */
    private final String mplayerPath;
    /** Path to mplayer configuration file */
	private final String mplayerConf;
	/** URI parameters from init() */
	private String uriArgument;
	/** URI path from init() */
	private String uriPath;
	/** The process itself */
	private TerminalMonitoredProcess mProcess;
	/** Environment */
	private String[] envp;
	/** Current state: 0=INITIAL, 1=IDENTIFYING, 2=IDENTIFIED, 3=PLAYBACK, 4=PAUSED, 5=CLOSED */
	private int state;
	/** Meta information */
	private Hashtable metaInfo;
	/** Identification result */
	private MPlayerIdentification identification;

	/**
	 * Logger.
	 */
	final Log log;

	/**
	 * While paused, the position getters return these cached values instead of querying the
	 * process.
	 */
	private double lastTimePos = 0;
	private int lastPercentPos = 0;

	// Multithreading
	private final Object ioSync = new Object();
	/** Holder of the last response of the process */
	private String lastLine;
	/** State. As long as this field > 0 we expect response */
	private long waitResponse = -1;
	/** Event sender */
    EventSender eventSender;
	/**
	 * Set by cmd() before writing and cleared by the first accepted reply, so output nobody asked
	 * for is ignored. Volatile because handleIO() reads it outside ioSync on the reader thread.
	 */
	private volatile boolean cmdOn;

	// ---------------------------------------------------------------------------------------------------------------

	/**
	 * @param mplayerPath Path to the executable file of MPlayer
	 * @param mplayerConf Path to the configuration file of MPlayer. If doesn't exist an IllegalArgumentException is thrown.
	 */
	public MPlayerSlaveImpl(String mplayerPath, String mplayerConf, Log log) {
		if ( log == null )
			throw new NullPointerException("Log is null");
		this.state = STATE_INITIAL;
		if ( mplayerPath == null )
			throw new NullPointerException("Path to mplayer executable file is null");

		// A null config is allowed and only means no -include argument is added.
		if ( mplayerConf != null && !(new File(mplayerConf)).exists())
			throw new IllegalArgumentException("The specified configuration file doesn't exist");

		this.log = log;
		this.mplayerPath = mplayerPath;
		this.mplayerConf = mplayerConf;
	}

	// ---------------------------------------------------------------------------------------------------------------

	public int getState() {
		return state;
	}

	public synchronized void init(String uri) throws IOException {
		if ( state != STATE_INITIAL)
			throw new IllegalStateException("The player is not in STATE_INITIAL");

		// Only the first space splits: "a.avi -ss 10" gives path "a.avi" and argument "-ss 10".
		int pos = uri.indexOf(' ');
		if ( pos != -1) {
			this.uriArgument = uri.substring(pos + 1);
			uri = uri.substring(0, pos);
		}

		String filePath = Util.getFilePath(uri);
		// When Util finds no file path, the URI itself is handed to mplayer.
		this.uriPath = filePath != null ? filePath : uri;
		this.envp = getCustomEnvironment();

		// Identification
		this.state = STATE_INITIALIZED;
		if ( log.getDebug() )
			log.debug("[MPlayer] Identifying URI: " + uriPath, null);
		identify();
		log.info("[MPlayer] " + identification);

		this.state = STATE_IDENTIFIED;
	}

	public synchronized void start(String windowId, boolean autoPause) throws IOException {
		if ( state != STATE_IDENTIFIED)
			throw new IllegalStateException("The player is not in STATE_IDENTIFIED");

		// User arguments from the URI are included, and the media path is always added last.
		Vector arguments = initArgs(true);
		arguments.addElement("-wid");
		arguments.addElement(windowId);
		arguments.addElement(uriPath);

		String args[] = new String[arguments.size()];
		arguments.copyInto(args);

		if ( log.getDebug() )
			log.debug("[MPlayer] Starting playback with arguments: " + arguments, null);

		this.mProcess = new TerminalMonitoredProcess(args, envp, null, READ_DELAY,
		                                             Boolean.getBoolean("mmedia.process.runGC"),
		                                             new MPlayerProcessCallback(this, true, null, log));
		// Must be RUNNING before pause(), which only toggles between RUNNING and PAUSED.
		state = STATE_RUNNING;
		if (autoPause) {
			pause();
			// The "pausing" prefix keeps playback paused while the length is queried.
			mProcess.write("pausing get_time_length\n\n\n");
		}
		mProcess.skipLines(WAIT_TIME_INIT); // mplayer:-identify and other will produce output
		if ( log.getDebug() )
			log.debug("[MPlayer] MPlayer started!", null);
	}

	public MPlayerIdentification getIdentification() {
		// Valid in IDENTIFIED, RUNNING and PAUSED; CLOSED is excluded.
		if ( state < STATE_IDENTIFIED || state == STATE_CLOSED )
			throw new IllegalArgumentException("The player is either not identified or already closed");

		return this.identification;
	}

	/**
	 * Filled once while RUNNING or PAUSED and then cached until cleanup(); returns null in other
	 * states. Empty values are left out of the table.
	 */
	public synchronized Dictionary getMetaInfo() {
		// Protocol:
		//  * COMMAND  ANSWER
		//  * get_meta_* ANS_META_*

		if (metaInfo == null && state >= STATE_RUNNING && state <= STATE_PAUSED) {
			metaInfo = new Hashtable(10);
			try {
				getProp("get_meta_artist",  "ANS_META_ARTIST=",  "author");
				getProp("get_meta_title",   "ANS_META_TITLE=",   "title");
				getProp("get_meta_year",    "ANS_META_YEAR=",    "date");
				getProp("get_meta_album",   "ANS_META_ALBUM=",   "album");
				getProp("get_meta_comment", "ANS_META_COMMENT=", "comment");
				getProp("get_meta_genre",   "ANS_META_GENRE=",   "genre");
				getProp("get_meta_track",   "ANS_META_TRACK=",   "track");
			} catch (RuntimeException e) {
				metaInfo = null; // a partial table is not kept, the next call asks again
				throw e;
			}
		}

		return this.metaInfo;
	}


	public String getProperty(String property) {
		String ret = cmd("get_property " + property, true, true);

		// With no '=' in the reply, indexOf gives -1, and the whole line is returned.
		return ret.substring(ret.indexOf("=") + 1);
	}

	public int getPercentPos() {
		if (state == STATE_PAUSED) {
			return lastPercentPos;
		}

		lastPercentPos = cmdNum("get_percent_pos", "ANS_PERCENT_POSITION=").intValue();
		return lastPercentPos;
	}

	public double getTimePos() {
		if (state == STATE_PAUSED) {
			return lastTimePos;
		}

		lastTimePos = cmdNum("get_time_pos", "ANS_TIME_POSITION=").doubleValue();
		return lastTimePos;
	}

	public boolean isFullscreen() {
		return cmdNum("get_vo_fullscreen", "ANS_VO_FULLSCREEN=").intValue() == 1;
	}

	public void keyDownEvent(String value) {
		cmd("key_down_event " + value, false, true);
	}

	public void mute(int value) {
		cmd("mute " + value, false, true);
	}

	/**
	 * The state flips before the command is sent. keepPausing is false so the prefix is never put
	 * in front of "pause" itself.
	 */
	public synchronized void pause() {
		switch (state) {
			case STATE_RUNNING:
				state = STATE_PAUSED;
				break;
			case STATE_PAUSED:
				state = STATE_RUNNING;
				break;
			default:
				throw new IllegalStateException("The player is not started or already closed");
		}
		cmd("pause", false, false);
	}

	public synchronized boolean isPaused() {
		return state == STATE_PAUSED;
	}

	/**
	 * Not synchronized. A failure to send "quit" is ignored, but the process is always destroyed;
	 * Integer.MIN_VALUE from destroy() counts as failure.
	 */
	public void quit() {
		try {
			cmd("quit", false, false);
		} catch (Throwable t) {
		} finally {
			if (mProcess != null && Integer.MIN_VALUE == mProcess.destroy(1000)) {
				throw new RuntimeException("Process destroy failed!");
			}
		}
	}

	/**
	 * The type is passed through unchanged; PlayerImpl uses 2 for an absolute position in seconds.
	 */
	public void seek(int value, int type) {
		cmd("seek " + value + " " + type, false, true);
	}

	public void setBorder(boolean value) {
		cmd(value ? "vo_border 1" : "vo_border 0", false, true);
	}

	public void setBrightness(int value, boolean abs) {
		cmd("brightness " + value + (abs ? " 1" : " 0"), false, true);
	}

	public void setContrast(int value, boolean abs) {
		cmd("contrast " + value + (abs ? " 1" : " 0"), false, true);
	}

	public void setFulscreen(boolean value) {
		cmd("vo_fullscreen " + (value ? " 1" : " 0"), false, true);
	}

	public void setGamma(int value, boolean abs) {
		cmd("gamma " + value + (abs ? " 1" : " 0"), false, true);
	}

	public void setHue(int value, boolean abs) {
		cmd("hue " + value + (abs ? " 1" : " 0"), false, true);
	}

	public void setProperty(String property, String value) {
		cmd("set_property " + property + " " + value, false, true);
	}

	public void setSaturation(int value, boolean abs) {
		cmd("saturation " + value + (abs ? " 1" : " 0"), false, true);
	}

	public void setVolume(int value, boolean abs) {
		cmd("volume " + value + (abs ? " 1" : " 0"), false, true);
	}

	public void useMaster() {
		cmd("use_master", false, true);
	}

	public void setEventSender(EventSender eventSender) {
		this.eventSender = eventSender;
	}

	// ---------------------------------------------------------------------------------------------------------------

	public synchronized boolean isRunning() {
		switch (state) {
			case STATE_RUNNING:
			case STATE_PAUSED:
				return true;
			default:
				return false;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------

	/** Called only by the callback class */
	void cleanup() {
		// CLOSED is set first so isRunning() reports false during teardown; the "closed" event
		// lets PlayerImpl release itself.
		this.state = STATE_CLOSED;
		if (mProcess != null) {
			if (mProcess.isRunning()) {
				mProcess.destroy(1000);
			}
			this.mProcess = null;
		}
		metaInfo = null;
		if (eventSender != null) {
			eventSender.sendEvent("closed", null);
		}
	}

	// Private methods ---------------------------------------------------------------------------------------

	/**
	 * Executes single command
	 * @param cmd the command to send
	 * @param wait true if we should wait up to WAIT_TIME milliseconds for a response, false if we
	 * should wait only CMD_DELAY milliseconds after the command
	 * @param keepPausing true if the paused state should be kept while the command is executed
	 * @return the last response line of the process, or null if there is none
	 */
	private final String cmd(String cmd, boolean wait, boolean keepPausing) {
		if ( mProcess == null )
			throw new RuntimeException("No Player");

		String ret = null;
		// The prefix is added only when keepPausing is set and the player is paused.
		if (keepPausing && state == STATE_PAUSED) {
			cmd = PAUSING_KEEP + cmd;
		}
		if ( log.getDebug() )
			log.debug("[MPlayer] TX: " + cmd, null);
		try {
			// Holding ioSync pairs this command with the next reply line, because handleIO() must
			// take the same lock to store it.
			synchronized (ioSync) {
				cmdOn = true;
				lastLine = null;
				mProcess.write(cmd + "\n\n", -1L);
				// WAIT_TIME when a reply is wanted, otherwise CMD_DELAY as a pause before the next
				// command. A configured value of zero or less skips waiting and returns null.
				waitResponse = wait ? WAIT_TIME : CMD_DELAY;
				if (waitResponse > 0) {
					// Ends when handleIO() notifies on the first reply, or on timeout, leaving
					// lastLine null. An interrupt also ends it and is not re-raised.
					swait(ioSync, waitResponse);
					ret = lastLine;
					// Wakes handleIO(), which waits after storing a line, so the reader holds
					// until the reply has been taken.
					ioSync.notifyAll();
				}
			}
		} catch (Throwable t) {
			// Any failure while writing or waiting destroys the process, and null is returned.
			if (mProcess != null)
				mProcess.destroy(1000);
		}
		return ret;

	}

	/**
	 * Sends command to the process
	 * @param cmd command to send to MPlayer
	 * @param expectedPrefix prefix the response is expected to start with
	 * @return The result
	 */
	private final String cmd(String cmd, String expectedPrefix) {
		// A missing reply counts toward MAX_ERROR_COUNT; any reply, even one with the wrong
		// prefix, resets the count.
		String result = cmd(cmd, true, true);

		if ( result == null ) {
			errorCount++;
			if ( MAX_ERROR_COUNT > 0 && errorCount >= MAX_ERROR_COUNT ) {
				log.warning("[MPlayer] Process hanged. Trying to kill the process", null);
				if ( mProcess != null )
					mProcess.destroy(1000);
			}
			throw new IllegalArgumentException("Cannot get response for reasonable time, error #" + errorCount);
		}

		errorCount = 0;

		// Strips the prefix, then surrounding single quotes: "ANS_META_TITLE='Song'" becomes
		// "Song", and "''" or nothing becomes "".
		if ( result.startsWith(expectedPrefix) )	{
			result = result.substring(expectedPrefix.length());

			if ( (result.length() == 0) || result.equals("''") )
			    return "";

			int ch = result.charAt(0);
			while ( ch == '\'' ) {
				result = result.substring(1);

				if ( result.length() > 0 )
					ch = result.charAt(0);
			}

			ch = result.charAt(result.length() - 1);
			while ( ch == '\'' ) {
				result = result.substring(0, result.length() - 1);
				ch = result.charAt(result.length() - 1);
			}

			return result;
		}

		throw new IllegalArgumentException("Error, expecting prefix '" + expectedPrefix + "' got '" + result + "'");
	}

	/**
	 * @param cmd command to send to MPlayer
	 * @param expectedPrefix prefix of MPlayer's response
	 * @return Number created by the string, removing the expectedPrefix
	 */
	private final Number cmdNum(String cmd, String expectedPrefix) {
		// Parsed as a Double, so "ANS_PERCENT_POSITION=42" gives 42; non-numeric text throws
		// NumberFormatException.
		return new Double(cmd(cmd, expectedPrefix));
	}

	/**
	 * Sends the command and stores the result
	 * Note: expects that the result may contain quotes that should be removed
	 *
	 * @param cmd command to send to MPlayer
	 * @param expectedPrefix prefix of MPlayer's response
	 */
	private void getProp(String cmd, String expectedPrefix, String key) {
		// Values that trim to empty are not stored.
		String prop = cmd(cmd, expectedPrefix).trim();

		if (prop.length() != 0) {
			metaInfo.put(key, prop);
		}
	}

	/**
	 * Build/init the environment used by process
	 * @return null if the process must inherit current environment
	 */
	private String[] getCustomEnvironment() {
		// One VAR=value per line. StringTokenizer skips empty lines, so CR/LF pairs yield no blank
		// entries. Null means the process inherits the current environment.
		String envP = System.getProperty("mmedia.mplayer.env");
		if ( envP == null )
			return null;

		if ( log.getDebug() )
			log.debug("[MPlayer] Using custom env[]\n" + envP, null);
		StringTokenizer st = new StringTokenizer(envP, "\r\n");
		String env[] = new String[st.countTokens()];

		int i = 0;
		while ( st.hasMoreTokens() ) {
			env[i] = st.nextToken();
			i++;
		}

		return env;
	}


	/**
	 * Detect if the specified file is supported from MPlayer
	 *
	 * @throws IOException if detection fails.
	 */
	private void identify() throws IOException {
		// URI arguments are used here only when mmedia.mplayer.identify.args is true. Null outputs
		// with zero frames print the information without playing.
		Vector arguments = initArgs(Boolean.getBoolean("mmedia.mplayer.identify.args"));
		arguments.addElement("-really-quiet");
		arguments.addElement("-identify");
		arguments.addElement("-msglevel"); // only identification messages
		arguments.addElement("identify=4");
		arguments.addElement("-vo");
		arguments.addElement("null");
		arguments.addElement("-ao");
		arguments.addElement("null");
		arguments.addElement("-frames");
		arguments.addElement("0");

		arguments.addElement(uriPath);

		String args[] = new String[arguments.size()];
		arguments.copyInto(args);

		if ( log.getDebug() )
			log.debug("[MPlayer] Starting identification with arguments: " + arguments, null);

		// Created before the process so the callback can fill it while output arrives.
		this.identification = new MPlayerIdentification();
		TerminalMonitoredProcess process = new TerminalMonitoredProcess(args, envp, null, READ_DELAY,
		                                                                Boolean.getBoolean("mmedia.process.runGC"),
		                                                                new MPlayerProcessCallback(this, false, identification, log));

		try {
			// Waits at most IDENTIFY_LIFETIME ms; an interrupt is logged, not rethrown, and
			// destroy() still runs.
			process.waitFor(IDENTIFY_LIFETIME);
		} catch (InterruptedException e) {
			log.warning("[MPlayer] Process interrupted during identify", e);
		}
		process.destroy(100);
	}

	/**
	 * Builds the common command line.
	 * Returns vector with the command line arguments
	 */
	private final Vector initArgs(boolean userParameters) {
		Vector arguments = new Vector(5);
		arguments.addElement(mplayerPath);
		if ( mplayerConf != null ) {
			arguments.addElement("-include");
			arguments.addElement(mplayerConf);
		}
		if ( userParameters && (uriArgument != null) ) {
			// Spaces and commas both separate: "-ss 10,-nosound" gives "-ss", "10", "-nosound".
			StringTokenizer tok = new StringTokenizer(uriArgument, " ,");
			while ( tok.hasMoreElements() ) {
				String arg = tok.nextToken().trim();
				arguments.addElement(arg);
			}
		}
		if (!Boolean.getBoolean("mmedia.mplayer.loud"))
			arguments.addElement("-quiet");
		arguments.addElement("-slave");

		return arguments;
	}

	/**
	 * Performs synchronized "wait" on object
	 */
	private static final boolean swait(Object sync, long time) {
		synchronized (sync) {
			try {
				sync.wait(time);
				return true;
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Called only by the callback class */
	void handleIO(String line) {
		// Accepts lines longer than one character that do not start with ESC (27), and only while
		// a command is pending; the first such line wins.
		if ((line.length() > 1) && (line.charAt(0) != 27) &&
			cmdOn   // prevents dump of the MPlayer's output if not initiated by cmd()
		) {
			synchronized (ioSync) {
				lastLine = line;
				// notify all waiting commands
				ioSync.notifyAll();
				cmdOn = false;
				// Holds the reader up to waitResponse ms so cmd() can read lastLine before the
				// next line overwrites it; cmd()'s notifyAll ends this early.
				if (waitResponse > 0) {
					// wait a while for each command to finish
					swait(ioSync, waitResponse);
				}
			}
		}
	}

}
