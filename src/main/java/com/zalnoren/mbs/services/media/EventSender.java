package com.zalnoren.mbs.services.media;

/**
 * Receives the events of a media engine, such as "closed" when its process has ended.
 */
public interface EventSender {

	public void sendEvent(String eventType, Object eventData);
}
