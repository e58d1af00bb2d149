/*
 * Stand-in for the JSR-135 (Mobile Media API) type javax.microedition.media.control.MetaDataControl,
 * which Maven Central does not serve; only the members this project and its example use.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {

	public String[] getKeys();

	public String getKeyValue(String key);
}
