/*
 * Lets a host hand a player its media, either as a DataSource or as a raw stream with its content
 * type; both forms may refuse with MediaException.
 */
package com.zalnoren.mbs.services.media.control;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;

/**
 * Gives a player the media to play.
 */
public interface SourceControl extends Control {

	public void setSource(DataSource source) throws MediaException;

	public void setSource(InputStream stream, String contentType) throws MediaException;
}
