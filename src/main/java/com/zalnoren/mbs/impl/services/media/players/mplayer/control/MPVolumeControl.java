package com.zalnoren.mbs.impl.services.media.players.mplayer.control;

import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayer;

import javax.microedition.media.control.VolumeControl;

public class MPVolumeControl implements VolumeControl {

	private MPlayer mplayer;

	public MPVolumeControl(MPlayer _mplayer) {
		mplayer = _mplayer;
	}

	public int getLevel() {
		assertState();
		String value = null;
		try {
			value = mplayer.getProperty("volume");
		} catch (Throwable t) {
			value = "0";
		}
		int level = 0;
		try {
			// Parsing through Float accepts a decimal volume such as "42.5" and truncates it to
			// 42.
			level = new Float(value).intValue();
		} catch (Exception e) {
			/**
			 * if the value is not a plain number, return the number between
			 * "Volume: " and "%"
			 */
			int indexVolume = value.toLowerCase().indexOf("volume: ");
			String newValue = "-1";
			if (indexVolume != -1) {
				int index = value.indexOf('%');
				if (index != -1) {
					// For text like "Volume: 42 %" or "Volume: 42%" this takes the part between the
					// label and '%'; if either marker is absent the fallback "-1" is returned.
					newValue = value.substring(indexVolume + "Volume: ".length(), index).trim();
				}
			}
			level = new Float(newValue).intValue();
		}
		return level;
	}

	public boolean isMuted() {
		assertState();
		try {
			String value = mplayer.getProperty("mute").toLowerCase();
			// Either "yes" or "1" is read as muted; a failed read counts as unmuted.
			return "yes".equals(value) || "1".equals(value);
		} catch (Throwable t) {
			return false;
		}
	}

	public int setLevel(int _level) {
		assertState();
		mplayer.setVolume(_level, true);
		return getLevel();
	}

	public void setMute(boolean _mute) {
		assertState();
		mplayer.mute(_mute ? 1 : 0);
	}

	/**
	 * Every public method requires a running player and throws IllegalStateException otherwise.
	 */
	private final void assertState() {
		if (!mplayer.isRunning()) {
			throw new IllegalStateException();
		}
	}

}
