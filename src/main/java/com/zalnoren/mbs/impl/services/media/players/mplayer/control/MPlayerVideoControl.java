/*
 * Adapts the shared GUI video control to MPlayer. The constructor copies the source video width
 * and height from the player's identification. Full-screen requests from the base class are
 * forwarded to the player.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer.control;

import com.zalnoren.mbs.impl.services.media.players.common.MGUIVideoControl;
import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayer;
import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayerIdentification;

import javax.microedition.media.MediaException;

/**
 * Video Control specific for MPlayer
 * 
 */
public class MPlayerVideoControl extends MGUIVideoControl {

    private MPlayer mplayer;


    /**
     * Constructs MPlayerVideoControl with given MPlayer for work
     * @param _mplayer - MPlayer
     */
    public MPlayerVideoControl(MPlayer _mplayer) {
        this.mplayer = _mplayer;
        MPlayerIdentification id = _mplayer.getIdentification();
        // The size is read once here, so any later change the identification reports is not seen
        // by this control.
        setSourceWidth(id.getVideoWidth());
        setSourceHeight(id.getVideoHeight());
    }

    /** 
     * Overridden for MPlayer
     * 
     * @see com.zalnoren.mbs.impl.services.media.players.common.MGUIVideoControl#doSetDisplayFullScreen(boolean _fullscreen)
     */
    protected void doSetDisplayFullScreen(boolean _fullscreen) throws MediaException {
    	
    	// Called by the base class, and the flag is passed through unchanged.
    	mplayer.setFulscreen(_fullscreen);
    }
}
