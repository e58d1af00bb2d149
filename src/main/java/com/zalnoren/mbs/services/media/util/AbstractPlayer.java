/*
 * Keeps the state of a JSR-135 player and moves it through UNREALIZED, REALIZED, PREFETCHED and
 * STARTED to CLOSED. A subclass hook is called only on a real transition, and STARTED, STOPPED and
 * CLOSED events go to the listeners. prefetch and start first run the earlier steps themselves, so
 * a host can call start on a fresh player. Time and control queries check the state, then pass
 * through to hooks. sendEvent doubles as the EventSender entry through which a media engine
 * reports its own events.
 */
package com.zalnoren.mbs.services.media.util;

import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.util.ref.Log;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The JSR-135 life cycle of a player; a subclass does the work in the do* hooks. Events may
 * arrive on another thread (a "closed" from the media process), so nothing here takes a lock.
 */
public abstract class AbstractPlayer implements Player, EventSender {

	// Fields ----------------------------------------------------------------------------------------------

	/** The media to play, given by the host before realize */
	protected String locator;
	/** One of the Player state constants; CLOSED is 0 */
	protected int state = UNREALIZED;

	/**
	 * A Vector, so adding, removing and the clone in sendEvent each synchronize on it, even though
	 * the player itself takes no lock.
	 */
	private final Vector listeners = new Vector();
	private final Log log = new Log();

	// Hooks -----------------------------------------------------------------------------------------------

	protected abstract void doRealize() throws MediaException;
	/** @return true if playback already runs */
	protected abstract boolean doPrefetch() throws MediaException;
	protected abstract void doStart() throws MediaException;
	protected abstract void doStop() throws MediaException;
	protected abstract void doDeallocate();
	protected abstract void doClose();
	protected abstract Control doGetControl(String type);
	/**
	 * These three are reached only once the player is realized; before that, getDuration and
	 * getMediaTime answer TIME_UNKNOWN without calling them.
	 */
	protected abstract long doGetDuration();
	protected abstract long doGetMediaTime();
	protected abstract long doSetMediaTime(long now) throws MediaException;

	// ---------------------------------------------------------------------------------------------------

	public void setLocator(String locator) {
		this.locator = locator;
	}

	protected Log log() {
		return log;
	}

	// Life cycle ----------------------------------------------------------------------------------------

	public void realize() throws MediaException {
		assertNotClosed();
		// A second realize, or one on a player already past REALIZED, does nothing.
		if ( state == UNREALIZED ) {
			doRealize();
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		// Realizes first, so prefetch on an unrealized player runs both steps; on PREFETCHED or
		// STARTED it changes nothing.
		realize();
		if ( state == REALIZED ) {
			if ( doPrefetch() ) {
				// When the engine already plays after prefetch, the state goes straight to STARTED
				// and the STARTED event is sent here, so a later start does nothing.
				state = STARTED;
				sendEvent(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
			} else {
				state = PREFETCHED;
			}
		}
	}

	public void start() throws MediaException {
		// Example: on UNREALIZED, start runs doRealize, then doPrefetch, and, if that returned
		// false, doStart, sending one STARTED event in either case.
		prefetch();
		if ( state == PREFETCHED ) {
			doStart();
			state = STARTED;
			sendEvent(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
		}
	}

	public void stop() throws MediaException {
		assertNotClosed();
		// Stop on any other state is a no-op; afterwards the player is PREFETCHED, so start
		// resumes with doStart alone.
		if ( state == STARTED ) {
			doStop();
			state = PREFETCHED;
			sendEvent(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
		}
	}

	public void deallocate() {
		assertNotClosed();
		// Goes back to REALIZED without a STOPPED event; in any other state nothing happens.
		if ( state == PREFETCHED || state == STARTED ) {
			doDeallocate();
			state = REALIZED;
		}
	}

	public void close() {
		// close needs no state check and works from any state, including UNREALIZED.
		if ( state != CLOSED ) {
			// Setting CLOSED before doClose makes any close called after this line return at once,
			// so CLOSED is sent once; every other state check then throws IllegalStateException.
			state = CLOSED;
			doClose();
			sendEvent(PlayerListener.CLOSED, null);
		}
	}

	public int getState() {
		return state;
	}

	// Time ----------------------------------------------------------------------------------------------

	public long getDuration() {
		assertNotClosed();
		return state == UNREALIZED ? TIME_UNKNOWN : doGetDuration();
	}

	public long getMediaTime() {
		assertNotClosed();
		return state == UNREALIZED ? TIME_UNKNOWN : doGetMediaTime();
	}

	public long setMediaTime(long now) throws MediaException {
		// Throws IllegalStateException on UNREALIZED or CLOSED; the hook returns the time actually
		// set.
		assertRealized();
		return doSetMediaTime(now);
	}

	public void setLoopCount(int count) {
	}

	public String getContentType() {
		assertRealized();
		return null;
	}

	// Controls ------------------------------------------------------------------------------------------

	public Control getControl(String type) {
		assertRealized();
		// A name without a dot is taken as a standard control, so "VolumeControl" becomes
		// "javax.microedition.media.control.VolumeControl"; fully qualified names, such as a
		// SourceControl class name, pass unchanged.
		if ( type.indexOf('.') == -1 )
			type = "javax.microedition.media.control." + type;
		return doGetControl(type);
	}

	public Control[] getControls() {
		assertRealized();
		return new Control[0];
	}

	// Events --------------------------------------------------------------------------------------------

	public void addPlayerListener(PlayerListener listener) {
		// A null listener is ignored; the same listener added twice is called twice per event.
		if ( listener != null )
			listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		// Removes only the first occurrence of a listener added more than once.
		listeners.removeElement(listener);
	}

	public void sendEvent(String eventType, Object eventData) {
		// Working on a copy lets a listener add or remove listeners, or close the player, while
		// the event goes out, without disturbing this loop.
		Vector targets = (Vector)listeners.clone();
		for (int i = 0; i < targets.size(); i++)
			((PlayerListener)targets.elementAt(i)).playerUpdate(this, eventType, eventData);
	}

	// Private methods -----------------------------------------------------------------------------------

	private void assertNotClosed() {
		if ( state == CLOSED )
			throw new IllegalStateException("The player is closed");
	}

	private void assertRealized() {
		assertNotClosed();
		if ( state == UNREALIZED )
			throw new IllegalStateException("The player is not realized");
	}
}
