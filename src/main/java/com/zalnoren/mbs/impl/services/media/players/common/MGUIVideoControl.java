package com.zalnoren.mbs.impl.services.media.players.common;

import com.sun.jna.Native;

import java.awt.Canvas;
import java.awt.Container;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

/**
 * A VideoControl whose picture is drawn by a native player into an AWT Canvas: the host puts the
 * Canvas into its window, and the player draws into the Canvas's native window (getHandle).
 */
public abstract class MGUIVideoControl implements VideoControl {

	// Fields ----------------------------------------------------------------------------------------------
	private int sourceWidth;
	private int sourceHeight;
	/** The component the video is drawn into, from initDisplayMode until dispose */
	private Canvas component;

	// ---------------------------------------------------------------------------------------------------

	public Object initDisplayMode(int mode, Object arg) {
		if ( mode != GUIControl.USE_GUI_PRIMITIVE )
			throw new IllegalArgumentException("Unsupported display mode: " + mode);
		if ( component == null ) {
			component = new Canvas();
			component.setSize(sourceWidth, sourceHeight);
		}
		return component;
	}

	public void setVisible(boolean visible) {
		if ( component != null )
			component.setVisible(visible);
	}

	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
		doSetDisplayFullScreen(fullScreenMode);
	}

	public int getSourceWidth() {
		return sourceWidth;
	}

	public int getSourceHeight() {
		return sourceHeight;
	}

	/**
	 * @return the native window id of the component, or 0 while it is not shown
	 */
	public int getHandle() {
		if ( component == null || !component.isDisplayable() || !component.isShowing() )
			return 0;
		return (int)Native.getComponentID(component);
	}

	/** Removes the component from its container and lets it go */
	public void dispose() {
		if ( component != null ) {
			Container parent = component.getParent();
			if ( parent != null )
				parent.remove(component);
			component = null;
		}
	}

	// ---------------------------------------------------------------------------------------------------

	protected void setSourceWidth(int sourceWidth) {
		this.sourceWidth = sourceWidth;
	}

	protected void setSourceHeight(int sourceHeight) {
		this.sourceHeight = sourceHeight;
	}

	protected abstract void doSetDisplayFullScreen(boolean fullScreenMode) throws MediaException;
}
