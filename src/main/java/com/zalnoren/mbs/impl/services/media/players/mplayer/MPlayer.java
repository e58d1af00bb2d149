package com.zalnoren.mbs.impl.services.media.players.mplayer;

import com.zalnoren.mbs.services.media.EventPlugin;

import java.io.IOException;
import java.util.Dictionary;

/**
 * An interface for controlling an MPlayer(Mplayer.org) process.
 * 
 */
public interface MPlayer extends EventPlugin
{
	/**
	 * The numeric order follows the life cycle named by the constants, from STATE_INITIAL through
	 * STATE_CLOSED; getState returns one of these values.
	 */
	public final static int	STATE_INITIAL		= 0;
	public final static int	STATE_INITIALIZED	= 1;
	public final static int	STATE_IDENTIFIED	= 2;
	public final static int	STATE_RUNNING		= 3;
	public final static int	STATE_PAUSED		= 4;
	public final static int	STATE_CLOSED		= 5;

	public int getState();
	
	/**
	 * Initializes this MPlayer process - that is it will be set to an initial 
	 * configuration, where redrawing will be disabled but the input file will 
	 * be identified by MPlayer (the IDENTIFY command will be sent to MPlayer). Then 
	 * after this method returns, it is expected that the caller will call 
	 * EventPlugin.start(String, Object[]) method with presentation space.
	 */
	public void init(String fileName)
		throws IOException;
	/**
	 * Starts the MPlayer process with the specified video frame and the specified options - 
	 * an initial configuration is set and the IDENTIFY command is NOT sent to MPlayer.
	 */
	public void start(String fileName, boolean paused)
		throws IOException;
	/**
	 * The result of the last performed video identification - ID_ information of the 
	 * current video file. This information contains the String value of the ID_ keys 
	 * as held by MPlayer. The keys and their consistence can be checked by the corresponding 
	 * getters of MPlayerIdentification.
	 * 
	 * @return The last identification result or null if no identification 
	 * 			has been performed.
	 * @see MPlayerIdentification
	 */
	public MPlayerIdentification getIdentification();

	/**
	 * When absolute is true the value replaces the current setting, otherwise it is treated as a
	 * relative change; the same flag has this meaning in setVolume.
	 */
	public void setBrightness(int value, boolean absolute);
	public void setContrast(int value, boolean absolute);
    public void setGamma(int value, boolean absolute);
	public void setHue(int value, boolean absolute);
	public void setSaturation(int value, boolean absolute);
	public Dictionary getMetaInfo();
	public int getPercentPos();
	/**
	 * Property names and values are passed as plain strings, so the caller formats and parses
	 * them.
	 */
	public String getProperty(String name);
	public void setProperty(String name, String value);
	public double getTimePos();
	public boolean isFullscreen();
	public void keyDownEvent(String key);
	/**
	 * The state is an int rather than a boolean, so values other than on and off can be passed
	 * through.
	 */
	public void mute(int state);
	public void pause();
	public boolean isPaused();
	public void quit();
	/**
	 * The meaning of sec depends on mode, which is passed through unchanged.
	 */
	public void seek(int sec, int mode);
	public void useMaster();
	public void setBorder(boolean enabled);
	/**
	 * The name is spelled with a single l; callers must use it as it stands.
	 */
	public void setFulscreen(boolean enabled);
	public void setVolume(int value, boolean absolute);
	public boolean isRunning();
} // end of interface MPlayer
