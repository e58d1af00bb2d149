/*
 * Plays a test video through PlayerImpl into an AWT frame. It then checks the component's size and
 * that picture content appears on screen. It also checks that full-screen mode reaches the
 * underlying MPlayer and that closing the player detaches the component.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

import org.junit.Test;

/**
 * The video window, as a host shows it (under Xvfb).
 */
public class VideoWindowTest {

	@Test
	public void mplayerDrawsIntoTheShownComponent() throws Exception {
		PlayerImpl player = new PlayerImpl();
		player.setLocator(TestMedia.uri(TestMedia.VIDEO));
		Frame frame = new Frame();
		try {
			player.realize();
			VideoControl video = (VideoControl)player.getControl("VideoControl");
			// With USE_GUI_PRIMITIVE and a null argument the control returns an AWT Component,
			// which is added and shown before start so playback has an on-screen target.
			Component component = (Component)video.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);
			frame.add(component);
			frame.pack();
			frame.setVisible(true);
			video.setVisible(true);
			player.start();
			// Gives playback a second to draw frames before the size check and screen capture.
			Thread.sleep(1000);

			assertEquals(new Dimension(160, 120), component.getSize());
			BufferedImage picture = new Robot().createScreenCapture(new Rectangle(component.getLocationOnScreen(), component.getSize()));
			Set colors = new HashSet();
			for (int x = 0; x < picture.getWidth(); x++)
				for (int y = 0; y < picture.getHeight(); y++)
					colors.add(Integer.valueOf(picture.getRGB(x, y)));
			// A blank or flat fill gives only a few distinct RGB values, so more than 50 shows
			// real picture content.
			assertTrue("colors in the component: " + colors.size(), colors.size() > 50);

			video.setDisplayFullScreen(true);
			// PlayerImpl keeps its MPlayer in the private field player, which is read by
			// reflection here.
			Field mplayer = PlayerImpl.class.getDeclaredField("player");
			mplayer.setAccessible(true);
			assertTrue(((MPlayer)mplayer.get(player)).isFullscreen());

			player.close();
			assertNull(component.getParent());
		} finally {
			player.close();
			frame.dispose();
		}
	}
}
