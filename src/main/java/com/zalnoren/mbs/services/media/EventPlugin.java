package com.zalnoren.mbs.services.media;

/**
 * A media engine that reports its events to an EventSender.
 */
public interface EventPlugin {

	/**
	 * @param eventSender the receiver of the events from now on, or null for none
	 */
	public void setEventSender(EventSender eventSender);
}
