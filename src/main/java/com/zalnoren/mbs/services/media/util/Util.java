package com.zalnoren.mbs.services.media.util;

import java.net.URI;

public class Util {

	/**
	 * @param uri a locator such as file:///tmp/my%20clip.avi
	 * @return the percent-decoded local path of a file: URI, or null for any other scheme
	 */
	public static String getFilePath(String uri) {
		if ( !uri.regionMatches(true, 0, "file:", 0, 5) )
			return null;
		return URI.create(uri).getPath();
	}
}
