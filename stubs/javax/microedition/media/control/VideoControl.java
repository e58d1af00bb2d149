/*
 * Stand-in for the JSR-135 (Mobile Media API) type javax.microedition.media.control.VideoControl,
 * which Maven Central does not serve; only the members this project and its example use.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

	public void setVisible(boolean visible);

	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	public int getSourceWidth();

	public int getSourceHeight();
}
