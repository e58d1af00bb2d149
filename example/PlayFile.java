/*
 * Plays the media at the locator given as the first argument for about four seconds and prints
 * what the player reports. It realizes the player and prints each metadata key and value. When the
 * player offers a VideoControl, it shows the picture in an AWT frame. It then prefetches and
 * starts the player, prints the duration and media time once per second, and closes. A listener
 * prints every player event as it arrives.
 */
import com.zalnoren.mbs.impl.services.media.players.mplayer.PlayerImpl;

import java.awt.Component;
import java.awt.Frame;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;

/**
 * Does what the media framework does with the player: plays the locator args[0] for a few seconds.
 */
public class PlayFile {

	public static void main(String[] args) throws Exception {
		PlayerImpl player = new PlayerImpl();
		player.setLocator(args[0]);
		player.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player p, String event, Object data) {
				System.out.println("event: " + event + " " + data);
			}
		});
		player.realize();

		MetaDataControl meta = (MetaDataControl)player.getControl("MetaDataControl");
		String[] keys = meta.getKeys();
		for (int i = 0; i < keys.length; i++)
			System.out.println(keys[i] + " = " + meta.getKeyValue(keys[i]));

		Frame frame = null;
		VideoControl video = (VideoControl)player.getControl("VideoControl");
		if ( video != null ) {
			frame = new Frame(args[0]);
			// The display component is added before pack, so the frame sizes itself around the
			// video.
			frame.add((Component)video.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null));
			frame.pack();
			frame.setVisible(true);
			video.setVisible(true);
		}

		player.prefetch();
		player.start();
		// Four passes of a one-second sleep give about four seconds of playback; JSR-135 times are
		// in microseconds.
		for (int i = 0; i < 4; i++) {
			System.out.println("duration: " + player.getDuration() + " media time: " + player.getMediaTime());
			Thread.sleep(1000);
		}
		// The player is closed before the frame that holds its display is disposed.
		player.close();
		if ( frame != null )
			frame.dispose();
	}
}
