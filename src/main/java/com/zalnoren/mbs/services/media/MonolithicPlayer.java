package com.zalnoren.mbs.services.media;

import com.zalnoren.mbs.services.media.control.SourceControl;

import javax.microedition.media.Player;

/**
 * A player that is its own SourceControl.
 */
public interface MonolithicPlayer extends Player, SourceControl {
}
