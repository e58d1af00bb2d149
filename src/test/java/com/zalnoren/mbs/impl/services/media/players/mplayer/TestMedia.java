package com.zalnoren.mbs.impl.services.media.players.mplayer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The tests' inputs, made once per run with ffmpeg, and an MPlayer config file for
 * mmedia.mplayer.config: no sound device here, and filters that give the picture properties.
 */
class TestMedia {

	static final File DIR;
	/** 6 s (MPlayer says 6.10), 160x120 at 10 fps, with sound and tags */
	static final File VIDEO;
	/** 1 s at 29.97 fps */
	static final File NTSC_VIDEO;
	/** 2 s of sound only */
	static final File SOUND;
	static final File TEXT;
	static final File CONFIG;

	static {
		try {
			DIR = Files.createTempDirectory("mmedia files").toFile(); // a space, as locators write %20
			VIDEO = ffmpeg("video.avi", "-f lavfi -i testsrc=size=160x120:rate=10 -f lavfi -i sine -t 6 -metadata title=Clip -metadata artist=Somebody");
			NTSC_VIDEO = ffmpeg("ntsc.avi", "-f lavfi -i testsrc=size=160x120:rate=30000/1001 -t 1");
			SOUND = ffmpeg("sound.mp3", "-f lavfi -i sine -t 2");
			TEXT = write("text.txt", "This is no media file.\n");
			CONFIG = write("mplayer.conf", "ao=null\nvf=eq2,hue\n");
			System.setProperty(PlayerImpl.MPLAYER_CFG, CONFIG.getPath());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The locator a host gives, such as file:///tmp/mmedia%20files1/video.avi */
	static String uri(File file) {
		return "file://" + file.toURI().getRawPath();
	}

	static File write(String name, String text) throws IOException {
		File file = new File(DIR, name);
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	private static File ffmpeg(String name, String args) throws Exception {
		File file = new File(DIR, name);
		String[] cmd = ("ffmpeg -loglevel error -y " + args + " -").split(" ");
		cmd[cmd.length - 1] = file.getPath();
		Process p = Runtime.getRuntime().exec(cmd);
		if ( p.waitFor() != 0 )
			throw new IOException("ffmpeg failed to make " + name);
		return file;
	}
}
