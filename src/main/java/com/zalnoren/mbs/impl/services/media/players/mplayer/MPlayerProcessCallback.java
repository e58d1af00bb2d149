package com.zalnoren.mbs.impl.services.media.players.mplayer;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.ref.Log;

import java.util.StringTokenizer;

/**
 * Class instance responsible for handling some of
 * the events associated with the wrapped MPlayer process.
 * 
 */
class MPlayerProcessCallback
implements TerminalMonitoredProcessCallback
{
	private final MPlayerSlaveImpl playerSlaveImpl;
	private final Log log;
	private boolean clean;
	private MPlayerIdentification id;

	/**
	 * Only log is checked for null; playerSlaveImpl is used later without a check, and a null id
	 * turns off identification parsing.
	 */
	MPlayerProcessCallback(MPlayerSlaveImpl playerSlaveImpl, boolean clean, MPlayerIdentification id, final Log log)
	{
		if(null == log)
			throw new NullPointerException("Log is null");

			this.playerSlaveImpl = playerSlaveImpl;
			this.log = log;
			this.clean = clean;
			this.id = id;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.process.MonitoredProcessCallback#onClose(com.zalnoren.util.process.MonitoredProcess)
	 */
	public final void onClose(MonitoredProcess process)
	{
		// A non-null id marks this process as the one started only to identify the file, which
		// changes the log message.
		log.info(id == null ? "[MPlayer] Process exited" : "[MPlayer] Identification process exited");
		killMPlayer();
		// Cleanup runs after the kill command, so the player state is reset only once any leftover
		// process has been handled.
		if(clean)
			playerSlaveImpl.cleanup();
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.process.MonitoredProcessCallback#onCloseHang(com.zalnoren.util.process.MonitoredProcess)
	 */
	public final void onCloseHang(MonitoredProcess process)
	{
		// Without the mmedia.mplayer.killcmd system property a hung process is only logged and
		// nothing is killed.
		final String killcmd = System.getProperty("mmedia.mplayer.killcmd");
		if (killcmd != null)
		{
			log.warning("[MPlayer] Process hang! Forcing termination using " + killcmd, null);
			killMPlayer();
		}
		else
		{
			log.warning("[MPlayer] Process hang but no external KILL command was set", null);
		}
	}

	private void killMPlayer()
	{
		// TODO: move to PI
		final String killcmd = System.getProperty("mmedia.mplayer.killcmd");
		if (killcmd != null)
		{
			// Gives other threads a chance to run before the kill command starts.
			Thread.yield(); // simulate, as we can't use sleep
			// execute the user set kill command, so that after it's terminated
			// we know that it is terminted
			try
			{
				// The command is split on single spaces only, so an argument that itself contains
				// spaces cannot be passed.
				StringTokenizer st = new StringTokenizer(killcmd, " ");
				String[] cmd = new String[st.countTokens()];
				for (int i = 0; i < cmd.length; i++)
					cmd[i] = st.nextToken();
				new MonitoredProcess(cmd, 100, false, null);
				// TODO: log the causer of termination
			}
			catch (Throwable ex)
			{
				log.error("[MPlayer] Failed to kill MPlayer process", ex);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.process.TerminalMonitoredProcessCallback#onErrLine(java.lang.String, com.zalnoren.util.process.TerminalMonitoredProcess)
	 */
	public final void onErrLine(String line, TerminalMonitoredProcess process)
	{
		if(log.getDebug())
		{
			log.debug("[MPlayer] RE: " + line, null);
		}

		// Any stderr line containing "X11 error" stops the process; it is given 1000 to finish
		// before it is destroyed.
		if(line.indexOf("X11 error") != -1)
		{
			log.error("[MPlayer] Detected X11 Error, exitting", null);
			process.destroy(1000);

			// TODO: find some way to reset the terminal... maybe force closing the mplayer process
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.process.TerminalMonitoredProcessCallback#onOutLine(java.lang.String, com.zalnoren.util.process.TerminalMonitoredProcess)
	 */
	public final void onOutLine(String line, TerminalMonitoredProcess process)
	{
		// Every stdout line goes to the player first, then to identification parsing, which
		// ignores lines that do not start with ID_.
		playerSlaveImpl.handleIO(line);

		if(id != null)
			id.processIdentification(line);

		if(log.getDebug())
		{
			log.debug("[MPlayer] RX: " + line, null);
		}
	}
} // end of class MPlayerProcessCallback
