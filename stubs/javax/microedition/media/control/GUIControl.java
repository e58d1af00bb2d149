/*
 * Stand-in for the JSR-135 (Mobile Media API) type javax.microedition.media.control.GUIControl,
 * which Maven Central does not serve; only the members this project and its example use.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	public static final int USE_GUI_PRIMITIVE = 0;

	public Object initDisplayMode(int mode, Object arg);
}
