/*
 * Entry point of the game. The constructor loads the shared string table from /text.str and reads
 * the Phone and BaseUrl properties. Lifecycle calls are passed on to GameCanvas.instance.
 * startWorker runs run() on a new thread, which fetches the score URL. An "OK" reply stores the
 * parsed high scores and picks the next screen. GameCanvas.outcome is set to 1 on success or -1 on
 * failure, and GameUtil.fetching is shared with GameUtil.fetch.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet implements Runnable {

	public static GameMidlet app;
	
	public static boolean destroyed = false;

	public GameMidlet() {
		app = this;

		GameMidlet.phone = getAppProperty("Phone");
		GameMidlet.baseUrl = getAppProperty("BaseUrl");

		// Load strings from resource file (text.str)
		try {
			final InputStream is = getClass().getResourceAsStream("/text.str");
			final DataInputStream dis = new DataInputStream(is);
			try {
				// The file is an unsigned 16-bit count followed by that many writeUTF strings. A
				// read error leaves the later entries null.
				final int nStr = dis.readUnsignedShort();
				GameData.strings = new String[nStr];
				for (int i = 0; i < nStr; ++i) {
					GameData.strings[i] = dis.readUTF();
				}
			} finally {
				dis.close();
			}
		} catch (final IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public final void startApp() {
		System.out.println("startApp()");

		try {
			// Starting and at once stopping the empty track clears MusicPlayer's record of the
			// playing track.
			if (MusicPlayer.emptyTrack != null) {
				MusicPlayer.emptyTrack.play();
				MusicPlayer.stopPlaying();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The game resumes only if a score fetch was still running when the app was paused.
		if (GameUtil.fetching) {
			GameCanvas.instance.resumeGame();
		}
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	public final void pauseApp() {
		System.out.println("pauseApp()");
		GameCanvas.instance.pauseGame();
		notifyPaused();
	}

	/**
	 * Settings are saved before notifyDestroyed, and destroyed is set so other code can see the
	 * shutdown.
	 */
	public final void destroyApp(final boolean unconditional) {
		System.out.println("destroyApp()");
		GameCanvas.instance.pauseGame();
		GameCanvas.instance.saveSettings();
		GameMidlet.destroyed = true;
		notifyDestroyed();
	}
	
	public final void startWorker() {
		new Thread(this).start();
	}
	
	public void run() {
		String str = "";
		try {
			String url = GameCanvas.instance.buildScoreUrl();
			str = GameUtil.fetch(url);
			if (str.startsWith("OK")) {
				GameCanvas.outcome = 1;
				
				// OK <DATA>
				String data = str.substring(3);
				// If parsing or saving fails, the error is only logged. Outcome stays 1 and a next
				// screen is still chosen.
				try {
					GameCanvas.instance.parseHighScores(data);
					GameCanvas.instance.saveHighScores();
					GameCanvas.instance.nameEnabled = false;
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				if (GameCanvas.instance.hardMode) {
					GameCanvas.instance.nextScreen = 0;
				}
				else {
					GameCanvas.instance.nextScreen = 4;
				}
			}
			else {
				GameCanvas.outcome = -1;
			}
			GameCanvas.instance.needsRedraw = true;
		}
		catch (Exception e) {
			// fetch leaves fetching true when it throws, so it is cleared here.
			e.printStackTrace();
			GameUtil.fetching = false;
			GameCanvas.outcome = -1;
		}
	}
	
	public static String phone;

	public static String baseUrl;
}
