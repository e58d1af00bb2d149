/*
 * Adapts the slave-mode MPlayer wrapper to the player lifecycle of its abstract base. Realizing
 * creates the wrapper and runs identification on the locator. Prefetching launches the playback
 * process into the video control's window. Start and stop toggle pause, and deallocation quits the
 * process and disposes the video control. Controls are built on request, depending on whether
 * identification found audio or video. A "closed" event from the wrapper moves this player to
 * CLOSED and releases its resources before the event is passed on.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPAdvancedImageTonalityControl;
import com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPMetaDataControl;
import com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPVolumeControl;
import com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPlayerVideoControl;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.control.AdvancedImageTonalityControl;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;

import java.io.File;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;

/**
 * The main player implementation
 */
public class PlayerImpl extends AbstractPlayer implements MonolithicPlayer {

	// Configuration ---------------------------------------------------------------------------------------

	public static final String MPLAYER_PATH = "mmedia.mplayer.path";
	public static final String MPLAYER_CFG = "mmedia.mplayer.config";

	// Fields ----------------------------------------------------------------------------------------------
	private MPlayerSlaveImpl player;

	// Active controls
	private MPlayerVideoControl videoControl;

	private final String mplayerPath;
	private final String mplayerConf;

    // Constructor ----------------------------------------------------------------------------------------
	public PlayerImpl() {
		String config = System.getProperty(MPLAYER_CFG);
		// A config path is kept only if the file exists; otherwise it becomes null, so the
		// wrapper's constructor does not throw and no -include argument is built.
		this.mplayerConf = (config != null) && (new File(config).exists()) ? config : null;
		this.mplayerPath = System.getProperty(MPLAYER_PATH, "mplayer");
	}

	// Overridden core methods -----------------------------------------------------------------------------

	protected void doRealize() throws MediaException {
		log().setDebug(Boolean.getBoolean("mmedia.mplayer.debug"));
		log().setPrintOnConsole(Boolean.getBoolean("mmedia.mplayer.console"));

		player = new MPlayerSlaveImpl(mplayerPath, mplayerConf, log());
		try {
			// init runs a separate identification process synchronously, so realizing can block
			// for up to the identify lifetime.
			player.init(super.locator);
		} catch (Exception e) {
			log().error("[MPlayer] Error during init", e);
			throw new MediaException(e.toString());
		}
		MPlayerIdentification id = player.getIdentification();
		// A stream that has neither audio nor video is rejected here, before any playback process
		// is started.
		if (!id.hasAudio() && !id.hasVideo()) {
			throw new MediaException("Media stream (" + super.locator + ") is not supported by MPlayer, Identification: " + id);
		}
	}

	protected boolean doPrefetch() throws MediaException {
		boolean autostart = Boolean.getBoolean("mmedia.mplayer.autostart");
		// Without autostart, the wrapper starts with autoPause set, so playback waits paused until
		// doStart unpauses it; the return value reports whether playback is already running.
		startProcess(autostart);

		return autostart;
	}

	protected void doDeallocate() {
		try {
			if (player != null) {
				// Clearing the sender first means the "closed" event that cleanup may send does
				// not re-enter sendEvent and deallocate a second time.
				player.setEventSender(null);
				player.quit();
				player = null;
			}
		} finally {
			// Runs in the finally block so the window is hidden and disposed even when quit throws
			// because the process could not be destroyed.
			if (videoControl != null) {
				videoControl.setVisible(false);
				videoControl.dispose();
				videoControl = null;
			}
		}
	}

	protected void doClose() {
		if (player != null) {
			doDeallocate();
		}
	}

	protected void doStart() throws MediaException {
		if ( player == null )
			throw new MediaException("No Player!");
		// pause toggles the state, so the isPaused guard keeps a running player from being paused
		// by start.
		if (player.isPaused())
			player.pause();
	}

	protected void doStop() throws MediaException {
		if ( player == null )
			throw new MediaException("No Player!");
		if (!player.isPaused()) {
			player.pause();
		}
	}

	protected synchronized Control doGetControl(String type) {
		// getIdentification throws once the wrapper is closed, and player is null after
		// deallocation, so controls are only available while realized.
		boolean hasVideo = player.getIdentification().hasVideo();
		boolean hasAudio = player.getIdentification().hasAudio();

		if (hasVideo &&
		    (GUIControl.class.getName().equals(type) ||
		    VideoControl.class.getName().equals(type))
		) {
			// The video control is cached because startProcess reads its window handle; the other
			// controls are created new on each call.
			if (videoControl == null)
				videoControl = new MPlayerVideoControl(player);
			return videoControl;
		} else if (hasVideo &&
			    AdvancedImageTonalityControl.class.getName().equals(type)
		) {
			return new MPAdvancedImageTonalityControl(player);
		} else if (
		    MetaDataControl.class.getName().equals(type)
		) {
			return new MPMetaDataControl(player);
		} else if (hasAudio &&
			    VolumeControl.class.getName().equals(type)
		) {
			return new MPVolumeControl(player);
		} else if (SourceControl.class.getName().equals(type)) {
			return this; // self
		}
		return null;
	}

	protected long doGetDuration() {
		double len = player.getIdentification().getTimeLength();
		// Converts seconds to microseconds, e.g. 2.5 becomes 2500000; a length of zero or less is
		// reported as -1 (unknown).
		return (long)(len > 0 ? len * 1000000 : -1);
	}

	protected long doGetMediaTime() {
		double pos;

		try {
			pos = player.getTimePos();
		} catch (Throwable t) {
            if ( log().getDebug() )
				log().debug("[MPlayer] Error getting media time", t);
            pos = -1;
		}

		// A position of exactly 0 is also reported as -1; 12.25 s becomes 12250000.
		return pos > 0 ? (long)(pos * 1000000) : -1;
	}

	protected long doSetMediaTime(long now) throws MediaException {
		// Microseconds are truncated to whole seconds, so 12750000 seeks to 12. While paused, the
		// read-back returns the cached position, not the new one.
		player.seek((int)(now / 1000000F), 2); // absolute position in seconds
		return doGetMediaTime();
	}

	// Public core methods ------------------------------------------------------------------------------------------------

	public void setSource(DataSource source) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}

	public void setSource(InputStream stream, String contentType) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}

	// Private methods ---------------------------------------------------------------------------------------------------

	private final void startProcess(boolean autostart) throws MediaException {
		// Video id if any
		int handle = 0;

		// With no video control, handle 0 is passed as the window id.
		if ( videoControl != null ) {
			handle = videoControl.getHandle();
			if ( handle == 0 )
				throw new MediaException("Please SHOW the video control, before realize");
		}

		try {
			player.setEventSender(this);
			player.start(Integer.toString(handle), !autostart);
		} catch (Throwable e) {
			// On a failed start, the video control is disposed because no process will render into
			// it.
			if ( videoControl != null ) {
				log().error("[MPlayer] Error during start, disposing NComponent", e);
				try {
					videoControl.dispose();
				} catch (Throwable t) {
					log().warning("[MPlayer] Failed to dispose video control", t);
				}
				videoControl = null;
			} else {
				log().error("[MPlayer] Error during start", e);
			}

			throw new MediaException(e.getMessage());
		}
	}

	public void sendEvent(String eventType, Object eventData) {
		// The state check makes the release run only once; doClose finds player already null after
		// doDeallocate and does nothing.
		if (super.state != CLOSED && "closed".equals(eventType)) {
			super.state = CLOSED;
			doDeallocate();
			doClose();
		}
		super.sendEvent(eventType, eventData);
	}
}
