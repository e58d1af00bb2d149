package com.zalnoren.mbs.impl.services.media.players.mplayer;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * A value container for the MPlayer identification information -
 * a list of key=value pairs are received after the 'identify' command(ID_*)
 * To assure 'loose coupling' the values are retrieved as Strings.
 * When MPlayer changes it's output for now it will be relatively
 * easy for this class to be updated.(for now only the keys from -identify
 * are expected)
 * 
 * To use an instance of this class most likely it's configured with the output of an
 * MPlayer process - the method to use for this is processIdentification(String).
 * After all values are set(by the calls to processIdentification), the container should 
 * be cleaned(the values in it and it's content set to null). 
 * 
 */
public class MPlayerIdentification
{
	/**
	 * Numeric fields stay at zero until a matching ID_ line arrives, so zero means "not reported",
	 * not a measured value.
	 */
	double timeLength;
	String fileName;
	String demuxer;

	String videoFormat;
	String videoCodec;
	int videoBitrate;
	int videoWidth;
	int videoHeight;
	float videoFps;
	float videoAspect;
	int videoId;

	String audioFormat;
	String audioCodec;
	int audioBitrate;
	int audioRate;
	int audioChannels;
	int audioId;
	
	/**
	 * Presence is judged by the codec line only; a file with a video format but no codec line
	 * reports no video.
	 */
	public boolean hasVideo()
	{
		return videoCodec != null;
	}
	
	public boolean hasAudio()
	{
		return audioCodec != null;
	}

	/**
	 * Gives the time length(in seconds) of the played file.
	 * 
	 * @return The time length(in seconds) of the played file.
	 */
	public final double getTimeLength()
	{
		return timeLength;
	}

	/**
	 * Gives the name of the file played by MPlayer.
	 * 
	 * @return The name of the file played by MPlayer.
	 */
	public final String getFilename()
	{
		return fileName;
	}

	/**
	 * Gives the name of the demuxer used by MPlayer(ex.: mpegps).
	 * 
	 * @return The name of the demuxer used by MPlayer.
	 */
	public final String getDemuxer()
	{
		return demuxer;
	}

	/**
	 * Gives the name of the video format used by the played file(ex.: MPEG ver. 1).
	 * 
	 * @return The name of the video format used by the played file.
	 */
	public final String getVideoFormat()
	{
		return videoFormat;
	}

	/**
	 * Gives the name of the video codec used to decode the played file(ex.: mpegps).
	 * 
	 * @return The name of the video codec used.
	 */
	public final String getVideoCodec()
	{
		return videoCodec;
	}

	/**
	 * Gives the video bitrate of the video stream in kbps,
	 * if any, 0 otherwise.
	 * 
	 * @return The video bitrate of the video stream in kbps.
	 */
	public final int getVideoBitrate()
	{
		return videoBitrate;
	}

	/**
	 * Gives the video width of the video stream,
	 * if any, 0 otherwise.
	 * 
	 * @return The video width of the video stream.
	 */
	public final int getVideoWidth()
	{
		return videoWidth;
	}
	
	/**
	 * Gives the video height of the video stream,
	 * if any, 0 otherwise.
	 * 
	 * @return The video height of the video stream.
	 */
	public final int getVideoHeight()
	{
		return videoHeight;
	}

	/**
	 * Gives the FPS(frames per second) of the video
	 * stream.
	 * 
	 * @return The FPS(frames per second) of the video stream.
	 */
	public final float getVideoFps()
	{
		return videoFps;
	}

	/**
	 * Gives the aspect(width/height) of the video
	 * stream, if any, 0 otherwise.
	 * 
	 * @return The aspect(width/height) of the video stream.
	 */
	public final float getVideoAspect()
	{
		return videoAspect;
	}

	public final int getVideoId()
	{
		return videoId;
	}

	/**
	 * Gives the name of the audio format used by the played file(ex.: mp3).
	 * 
	 * @return The name of the audio format used.
	 */
	public final String getAudioFormat()
	{
		return audioFormat;
	}

	/**
	 * Gives the name of the audio codec used to decode the played file(ex.: mpg123).
	 * 
	 * @return The name of the audio codec used.
	 */
	public final String getAudioCodec()
	{
		return audioCodec;
	}

	/**
	 * Gives the audio bitrate of the video stream in kbps,
	 * if any, 0 otherwise.
	 * 
	 * @return The audio bitrate of the video stream in kbps.
	 */
	public final int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * Gives the audio samplerate of the video stream
	 * in Hz, if any, 0 otherwise.
	 * 
	 * @return The audio samplerate of the video stream
	 * in Hz.
	 */
	public final int getAudioRate()
	{
		return audioRate;
	}

	/**
	 * Gives the number of channels in the audio stream,
	 * as indicated in the io header, zero if there
	 * is no audio.  
	 * 
	 * @return The number of channels in the audio stream
	 * as indicated in the io header.
	 */
	public final int getAudioChannels()
	{
		return audioChannels;
	}

	/**
	 * Gives the number(id) of the audio stream which
	 * was looked for.
	 * 
	 * @return The number(id) of the audio stream.
	 */
	public final int getAudioId()
	{
		return audioId;
	}

	/**
	 * Lists every field, including nulls and zeros, so a partly filled identification can be told
	 * apart when logging.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("MPlayerIdentification::[");
		sb.append(" timeLength:=");
		sb.append(timeLength);
		sb.append(" fileName:=");
		sb.append(fileName);
		sb.append(" demuxer:=");
		sb.append(demuxer);
		sb.append(" videoFormat:=");
		sb.append(videoFormat);
		sb.append(" videoCodec:=");
		sb.append(videoCodec);
		sb.append(" videoBitrate:=");
		sb.append(videoBitrate);
		sb.append(" videoWidth:=");
		sb.append(videoWidth);
		sb.append(" videoHeight:=");
		sb.append(videoHeight);
		sb.append(" videoFps:=");
		sb.append(videoFps);
		sb.append(" videoAspect:=");
		sb.append(videoAspect);
		sb.append(" videoId:=");
		sb.append(videoId);
		sb.append(" audioFormat:=");
		sb.append(audioFormat);
		sb.append(" audioCodec:=");
		sb.append(audioCodec);
		sb.append(" audioBitrate:=");
		sb.append(audioBitrate);
		sb.append(" audioRate:=");
		sb.append(audioRate);
		sb.append(" audioChannels:=");
		sb.append(audioChannels);
		sb.append(" audioId:=");
		sb.append(audioId);

		sb.append("]");

		return sb.toString();
	}

	/**
	 * Returns true only when the line is an ID_ line with '=' and a known key. For
	 * "ID_VIDEO_WIDTH= 640 " the value is trimmed to "640" and videoWidth becomes 640. A later
	 * line with the same key overwrites the earlier value. A malformed number throws
	 * NumberFormatException to the caller rather than returning false.
	 */
	boolean processIdentification(String line)
	{
		String idValue = null;

		if(line != null && line.startsWith("ID_"))
		{
			// find key=value
			int idPos = line.indexOf('=');
			// An ID_ line with no '=' carries no value and is rejected before any field is
			// touched.
			if(-1 == idPos)
				return false;

			idValue = line.substring(idPos + 1).trim();

			// Each test includes the '=' so that a key cannot match a longer key that shares its
			// prefix.
			if(line.startsWith("ID_DEMUXER="))
				demuxer = idValue;
			else
			if(line.startsWith("ID_LENGTH="))
				timeLength = Double.parseDouble(idValue);
			else
			if(line.startsWith("ID_FILENAME="))
				fileName = idValue;
			else
			if(line.startsWith("ID_VIDEO_FORMAT="))
				videoFormat = idValue;
			else
			if(line.startsWith("ID_VIDEO_CODEC="))
				videoCodec = idValue;
			else
			if(line.startsWith("ID_VIDEO_BITRATE="))
				videoBitrate = Integer.parseInt(idValue);
			else
			if(line.startsWith("ID_VIDEO_WIDTH="))
				videoWidth = Integer.parseInt(idValue);
			else
			if(line.startsWith("ID_VIDEO_HEIGHT="))
				videoHeight = Integer.parseInt(idValue);
			else
			if(line.startsWith("ID_VIDEO_FPS="))
				videoFps = Float.parseFloat(idValue);
			else
			if(line.startsWith("ID_VIDEO_ASPECT="))
				videoAspect = Float.parseFloat(idValue);
			else
			if(line.startsWith("ID_VIDEO_ID="))
				videoId = Integer.parseInt(idValue);
			else
			if(line.startsWith("ID_AUDIO_FORMAT="))
				audioFormat = idValue;
			else
			if(line.startsWith("ID_AUDIO_CODEC="))
				audioCodec = idValue;
			else
			if(line.startsWith("ID_AUDIO_BITRATE="))
				audioBitrate = Integer.parseInt(idValue);
			else
			if(line.startsWith("ID_AUDIO_RATE="))
				audioRate = Integer.parseInt(idValue);
			else
			if(line.startsWith("ID_AUDIO_NCH="))
				audioChannels = Integer.parseInt(idValue);
			else
			if(line.startsWith("ID_AUDIO_ID="))
				audioId = Integer.parseInt(idValue);
			else
				return false;

			return true;
		} // if( line.startsWith("ID_") )

		return false;
	} // end of method processIdentification(String)

	/**
	 * String fields that are null are left out, because Hashtable rejects null values. Numeric
	 * fields are always present, defaulting to "0" or "0.0" when never reported.
	 */
	public Dictionary getProperties()
	{
		// 17 is only the initial capacity; the table holds at most 17 keys.
		Dictionary props = new Hashtable(17);

		if(demuxer != null)
			props.put("ID_DEMUXER", demuxer);
		if(fileName != null)
			props.put("ID_FILENAME", fileName);
		if(videoFormat != null)
			props.put("ID_VIDEO_FORMAT", videoFormat);
		if(videoCodec != null)
			props.put("ID_VIDEO_CODEC", videoCodec);
		if(audioFormat != null)
			props.put("ID_AUDIO_FORMAT", audioFormat);
		if(audioCodec != null)
			props.put("ID_AUDIO_CODEC", audioCodec);

		props.put("ID_LENGTH", Double.toString(timeLength));
		props.put("ID_VIDEO_BITRATE", Integer.toString(videoBitrate));
		props.put("ID_VIDEO_WIDTH", Integer.toString(videoWidth));
		props.put("ID_VIDEO_HEIGHT", Integer.toString(videoHeight));
		props.put("ID_VIDEO_FPS", Float.toString(videoFps));
		props.put("ID_VIDEO_ASPECT", Float.toString(videoAspect));
		props.put("ID_VIDEO_ID", Integer.toString(videoId));
		props.put("ID_AUDIO_BITRATE", Integer.toString(audioBitrate));
		props.put("ID_AUDIO_RATE", Integer.toString(audioRate));
		props.put("ID_AUDIO_NCH", Integer.toString(audioChannels));
		props.put("ID_AUDIO_ID", Integer.toString(audioId));

		return props;
	} // end of method getProperties()
} // end of class MPlayerIdentification
