/*
 * Stand-in for the JSR-135 (Mobile Media API) type javax.microedition.media.protocol.DataSource,
 * which Maven Central does not serve; this project uses it only as a parameter type.
 */
package javax.microedition.media.protocol;

public abstract class DataSource {
}
