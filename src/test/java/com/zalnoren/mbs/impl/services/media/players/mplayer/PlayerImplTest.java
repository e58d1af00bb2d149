/*
 * Drives PlayerImpl the way a host does, on real MPlayer and the media that TestMedia makes. One
 * listener per player records every event into a shared list. Each test covers one area:
 * identification, play and stop timing, seeking, volume, metadata, picture tonality,
 * SourceControl, closing and end of media, and locator options with the environment. System
 * properties steer the MPlayer path, config, autostart, kill command and environment. closePlayers
 * closes every player and restores these properties after each test. Times are JSR-135
 * microseconds.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import static org.junit.Assert.*;

import com.zalnoren.mbs.services.media.control.AdvancedImageTonalityControl;
import com.zalnoren.mbs.services.media.control.SourceControl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;

import org.junit.After;
import org.junit.Test;

/**
 * Each use of the player, driven as a host drives it, on real MPlayer.
 */
public class PlayerImplTest {

	/**
	 * Every player made through player(), so closePlayers can close each one after the test even
	 * when an assertion failed.
	 */
	private final Vector players = new Vector();
	/** The events of all players, as "event" strings */
	private final Vector events = new Vector();

	/**
	 * Appends options to the file locator, such as " -ss 3", and records every event of the player
	 * into the shared list.
	 */
	private PlayerImpl player(File file, String options) {
		PlayerImpl player = new PlayerImpl();
		player.setLocator(TestMedia.uri(file) + options);
		player.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player p, String event, Object data) {
				events.addElement(event);
			}
		});
		players.addElement(player);
		return player;
	}

	private PlayerImpl player(File file) {
		return player(file, "");
	}

	/**
	 * Restores the properties a test may change; the config property is set back to the test
	 * config because locatorOptionsAndEnvironment clears it.
	 */
	@After
	public void closePlayers() {
		for (int i = 0; i < players.size(); i++)
			((Player)players.elementAt(i)).close();
		System.clearProperty("mmedia.mplayer.autostart");
		System.clearProperty("mmedia.mplayer.killcmd");
		System.clearProperty("mmedia.mplayer.env");
		System.clearProperty(PlayerImpl.MPLAYER_PATH);
		System.setProperty(PlayerImpl.MPLAYER_CFG, TestMedia.CONFIG.getPath());
	}

	/**
	 * Polls done every 50 ms and fails once more than millis have passed; for example, 5000 ms
	 * allows about 100 polls.
	 */
	private static void waitUntil(String what, long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(50))
			if ( System.currentTimeMillis() > end )
				fail("Timed out waiting for " + what);
	}

	/**
	 * Passes only when realize throws a MediaException whose message contains the given text.
	 */
	private static void assertRealizeFails(PlayerImpl player, String message) {
		try {
			player.realize();
			fail("realize succeeded");
		} catch (MediaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	// ---------------------------------------------------------------------------------------------------

	@Test
	public void realizeIdentifiesTheMedia() throws Exception {
		PlayerImpl player = player(TestMedia.VIDEO);
		player.realize();
		assertEquals(Player.REALIZED, player.getState());
		MetaDataControl meta = (MetaDataControl)player.getControl("MetaDataControl");
		// These are the identification values for the generated clip; ID_LENGTH 6.1 is the 6.10 s
		// that MPlayer reports.
		assertEquals("160", meta.getKeyValue("ID_VIDEO_WIDTH"));
		assertEquals("ffodivx", meta.getKeyValue("ID_VIDEO_CODEC"));
		assertEquals("mpg123", meta.getKeyValue("ID_AUDIO_CODEC"));
		assertEquals("10.0", meta.getKeyValue("ID_VIDEO_FPS"));
		assertEquals("6.1", meta.getKeyValue("ID_LENGTH"));

		PlayerImpl ntsc = player(TestMedia.NTSC_VIDEO);
		ntsc.realize();
		// The NTSC clip is made at 30000/1001 fps, which must be reported as 29.97.
		assertEquals("29.97", ((MetaDataControl)ntsc.getControl("MetaDataControl")).getKeyValue("ID_VIDEO_FPS"));

		assertRealizeFails(player(TestMedia.TEXT), "not supported by MPlayer");
		// A path to a missing binary must make realize fail with that path in its message.
		System.setProperty(PlayerImpl.MPLAYER_PATH, new File(TestMedia.DIR, "no-mplayer").getPath());
		assertRealizeFails(player(TestMedia.VIDEO), "no-mplayer");
	}

	@Test
	public void playPauseAndResume() throws Exception {
		PlayerImpl player = player(TestMedia.VIDEO);
		player.prefetch();
		assertEquals(Player.PREFETCHED, player.getState());
		Thread.sleep(1500); // paused: the time does not move
		player.start();
		long started = player.getMediaTime();
		// A media time under 2000000, that is 2 s, after the 1.5 s wait shows that time stood
		// still while the player was prefetched.
		assertTrue("paused after prefetch: " + started, started < 2000000);
		Thread.sleep(1000);
		long playing = player.getMediaTime();
		// At least 0.5 s of the one-second sleep must show as play.
		assertTrue("plays: " + started + " -> " + playing, playing > started + 500000);

		player.stop();
		assertEquals(Player.PREFETCHED, player.getState());
		long stopped = player.getMediaTime();
		Thread.sleep(2000);
		player.start();
		long resumed = player.getMediaTime();
		// Under 1.5 s may pass across the 2 s stop, so the media time stands while the player is
		// stopped.
		assertTrue("stands while stopped: " + stopped + " -> " + resumed, resumed - stopped < 1500000);
		// Prefetch sends no event; start, stop and start send exactly these three.
		assertEquals(Arrays.asList(new String[] { "started", "stopped", "started" }), events);

		System.setProperty("mmedia.mplayer.autostart", "true");
		PlayerImpl autostart = player(TestMedia.VIDEO);
		autostart.prefetch();
		// With autostart set, prefetch alone leaves the player STARTED.
		assertEquals(Player.STARTED, autostart.getState());
	}

	@Test
	public void durationAndPosition() throws Exception {
		PlayerImpl player = player(TestMedia.VIDEO);
		player.start();
		// 6.1 s is 6100000 microseconds.
		assertEquals(6100000, player.getDuration());
		long now = player.setMediaTime(3000000);
		// The seek to 3 s is accepted anywhere within the following second.
		assertTrue("moved to 3 s: " + now, now >= 3000000 && now < 4000000);
	}

	@Test
	public void volume() throws Exception {
		PlayerImpl player = player(TestMedia.VIDEO);
		player.prefetch();
		VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
		// setLevel returns the level then in force.
		assertEquals(40, volume.setLevel(40));
		assertEquals(40, volume.getLevel());
		volume.setMute(true);
		assertTrue(volume.isMuted());
		volume.setMute(false);
		assertFalse(volume.isMuted());

		PlayerImpl sound = player(TestMedia.SOUND);
		sound.realize();
		// Sound-only media still offers a VolumeControl.
		assertNotNull(sound.getControl("VolumeControl"));

		player.close();
		// A control of a closed player throws IllegalStateException.
		try {
			volume.getLevel();
			fail("volume of a closed player");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void metadata() throws Exception {
		PlayerImpl player = player(TestMedia.VIDEO);
		player.prefetch();
		MetaDataControl meta = (MetaDataControl)player.getControl("MetaDataControl");
		List keys = Arrays.asList(meta.getKeys());
		// The artist tag written by ffmpeg must appear under the key author.
		assertTrue(keys.toString(), keys.containsAll(Arrays.asList(new String[] { "ID_VIDEO_WIDTH", "title", "author" })));
		assertEquals("Clip", meta.getKeyValue("title"));
		assertEquals("Somebody", meta.getKeyValue("author"));
		// An unknown key and a null key both throw IllegalArgumentException.
		String[] unknown = { "no such key", null };
		for (int i = 0; i < unknown.length; i++) {
			try {
				meta.getKeyValue(unknown[i]);
				fail("value of " + unknown[i]);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void pictureTonality() throws Exception {
		String type = AdvancedImageTonalityControl.class.getName();
		PlayerImpl player = player(TestMedia.VIDEO);
		player.prefetch();
		AdvancedImageTonalityControl picture = (AdvancedImageTonalityControl)player.getControl(type);
		// Each setter returns the value then in force; the eq2 and hue filters in the test config
		// make these properties available.
		assertEquals(20, picture.setBrightness(20));
		assertEquals(15, picture.setContrast(15));
		assertEquals(5, picture.setGamma(5));
		assertEquals(10, picture.setHue(10));
		assertEquals(25, picture.setSaturation(25));

		PlayerImpl sound = player(TestMedia.SOUND);
		sound.realize();
		// Media without video gives no tonality control.
		assertNull(sound.getControl(type));
	}

	@Test
	public void sourceControlRefusesOtherSources() throws Exception {
		PlayerImpl player = player(TestMedia.VIDEO);
		player.realize();
		SourceControl source = (SourceControl)player.getControl(SourceControl.class.getName());
		// The player is its own SourceControl, and it refuses both kinds of source.
		assertSame(player, source);
		try {
			source.setSource((DataSource)null);
			fail("setSource(DataSource)");
		} catch (MediaException e) {
		}
		try {
			source.setSource(new ByteArrayInputStream(new byte[0]), "video/avi");
			fail("setSource(InputStream, String)");
		} catch (MediaException e) {
		}
	}

	@Test
	public void closeAndEndOfMedia() throws Exception {
		PlayerImpl player = player(TestMedia.VIDEO);
		player.prefetch();
		// The name is reserved and the file removed, so its reappearance proves that the kill
		// command ran.
		File marker = File.createTempFile("killed", ""); // the kill command is split at spaces
		marker.delete();
		System.setProperty("mmedia.mplayer.killcmd", "touch " + marker.getPath());
		player.close();
		assertEquals(Player.CLOSED, player.getState());
		// Closing sends exactly one CLOSED event and no STOPPED.
		assertEquals(Arrays.asList(new String[] { PlayerListener.CLOSED }), events);
		// No live child process whose command ends in mplayer may remain after close.
		assertFalse("MPlayer still runs", ProcessHandle.current().children().anyMatch(h -> h.isAlive() && h.info().command().orElse("").endsWith("mplayer")));
		// The kill command may run after close returns, so the test waits up to 5 s for the
		// marker.
		waitUntil("the kill command", 5000, () -> marker.exists());
		System.clearProperty("mmedia.mplayer.killcmd");

		PlayerImpl sound = player(TestMedia.SOUND);
		sound.start();
		// events already holds the first player's CLOSED and the sound's STARTED; the third event,
		// sent when the 2 s sound ends, must be CLOSED.
		waitUntil("the end of the sound", 10000, () -> events.size() == 3);
		assertEquals(PlayerListener.CLOSED, events.lastElement());
		assertEquals(Player.CLOSED, sound.getState());
	}

	@Test
	public void locatorOptionsAndEnvironment() throws Exception {
		// Text after the locator is passed on as options, so -ss 3 must start playback near 3 s.
		PlayerImpl player = player(TestMedia.VIDEO, " -ss 3");
		player.start();
		long now = player.getMediaTime();
		assertTrue("started near 3 s: " + now, now >= 3000000 && now < 6000000);

		File home = new File(TestMedia.DIR, "home");
		// With the config property cleared, sound output must come from the config under the HOME
		// given through mmedia.mplayer.env.
		TestMedia.write("home/.mplayer/config", "ao=null\n");
		System.setProperty("mmedia.mplayer.env", "HOME=" + home.getPath());
		System.clearProperty(PlayerImpl.MPLAYER_CFG);
		PlayerImpl sound = player(TestMedia.SOUND);
		sound.start();
		Thread.sleep(300);
		assertEquals(Player.STARTED, sound.getState());
		// A media time above 0 after 300 ms shows that playback runs with that environment.
		assertTrue(sound.getMediaTime() > 0);
	}
}
