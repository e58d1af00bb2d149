/*
 * Drives the MPlayer slave implementation directly on the generated test video. It checks that the
 * state moves from initial through identified, running and paused to closed, and that a second
 * init is refused. It also checks that time and percent positions advance during play and that
 * properties, key events and the pause toggle take effect. quit runs in finally so no mplayer
 * process outlives a failing assertion.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import static org.junit.Assert.*;

import com.zalnoren.util.ref.Log;

import org.junit.Test;

/**
 * MPlayer driven directly through the MPlayer interface.
 */
public class MPlayerSlaveImplTest {

	@Test
	public void lifeCycleAndCommands() throws Exception {
		MPlayer mplayer = new MPlayerSlaveImpl("mplayer", TestMedia.CONFIG.getPath(), new Log());
		assertEquals(MPlayer.STATE_INITIAL, mplayer.getState());
		mplayer.init(TestMedia.uri(TestMedia.VIDEO));
		assertEquals(MPlayer.STATE_IDENTIFIED, mplayer.getState());
		assertEquals(160, mplayer.getIdentification().getVideoWidth());
		try {
			mplayer.init(TestMedia.uri(TestMedia.VIDEO));
			fail("init twice");
		} catch (IllegalStateException e) {
		}

		mplayer.start("0", false);
		try {
			assertEquals(MPlayer.STATE_RUNNING, mplayer.getState());
			double time = mplayer.getTimePos();
			int percent = mplayer.getPercentPos();
			// 1.5 s of play must move both the time and the percent position forward.
			Thread.sleep(1500);
			assertTrue(mplayer.getTimePos() > time);
			assertTrue(mplayer.getPercentPos() > percent);

			mplayer.setProperty("volume", "30");
			assertEquals(30, Math.round(Float.parseFloat(mplayer.getProperty("volume"))));
			mplayer.keyDownEvent("109"); // 'm': mute
			assertEquals("yes", mplayer.getProperty("mute"));
			mplayer.setBorder(false);
			mplayer.useMaster();

			mplayer.pause();
			assertEquals(MPlayer.STATE_PAUSED, mplayer.getState());
			mplayer.pause();
			assertTrue(mplayer.isRunning());
		} finally {
			mplayer.quit();
		}
		assertEquals(MPlayer.STATE_CLOSED, mplayer.getState());
	}
}
