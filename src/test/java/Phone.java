import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Boots the game once per JVM in the headless emulator, with the JAD of the start command, and
 * presses its keys as the handset sends them (GameCanvas.keyBindings).
 */
public class Phone {

	public static final int LEFT = 2, RIGHT = 5, UP = 1, DOWN = 6, SELECT = 20, SOFT1 = 21, SOFT2 = 22;
	public static final int STAR = 42, CLEAR = -8;

	/** Everything the emulator and the game wrote to System.err since the boot. */
	public static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	/** When the first logo gave way to the second, and the second to the menu. */
	public static long logo2Shown, menuShown;

	private static boolean booted;

	public static synchronized void boot() {
		if (booted) return;
		booted = true;
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				errors.write(b);
				err.write(b);
			}
		}, true));
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet", "--propertiesjad", "longjump.jad"});
		waitFor("the first logo", () -> GameCanvas.instance.currentScreen == 8, 10000);
		waitFor("the second logo", () -> GameCanvas.instance.currentScreen == 11, 3000);
		logo2Shown = System.currentTimeMillis();
		waitFor("the menu", () -> GameCanvas.instance.currentScreen == 0, 6000);
		menuShown = System.currentTimeMillis();
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds the key for a few frames, as a finger does; held keys scroll the text screens. */
	public static void press(int keyCode) {
		GameCanvas.instance.keyPressed(keyCode);
		sleep(60);
		GameCanvas.instance.keyReleased(keyCode);
		sleep(40);
	}

	/** Presses a key that changes the screen and waits until the new one is shown. */
	public static void pressTo(int keyCode, int screen) {
		press(keyCode);
		waitFor("screen " + screen, () -> GameCanvas.instance.currentScreen == screen && GameCanvas.instance.nextScreen == -1, 3000);
	}

	/** Back to the main menu with the right soft key, through options from the name entry. */
	public static void toMenu() {
		for (int i = 0; i < 3 && GameCanvas.instance.currentScreen != 0; i++) {
			press(SOFT2);
			waitFor("the screen change", () -> GameCanvas.instance.nextScreen == -1, 3000);
		}
		waitFor("the menu", () -> GameCanvas.instance.currentScreen == 0, 3000);
	}

	/** Moves the menu cursor to the entry with string id label and selects it. */
	public static void open(int label) {
		toMenu();
		int entry = 0;
		while (GameData.menuLabels[entry] != label) entry++;
		while (GameCanvas.menuIndex != entry) press(DOWN);
		pressTo(SELECT, GameData.menuScreens[entry] == 1 ? 2 : GameData.menuScreens[entry]);
	}

	/**
	 * Plays one attempt on the play screen: the run-up until distance 150, the sprint, and the
	 * jump at distance jumpAt (0: no jump, so the runner steps past the line).
	 */
	public static void attempt(int jumpAt) {
		GameCanvas game = GameCanvas.instance;
		waitFor("a new attempt", () -> game.stage == 0, 3000);
		sleep(Math.max(0, GameCanvas.screenStartTime + 350 - System.currentTimeMillis()));
		press(SELECT);
		waitFor("the run-up", () -> game.phaseStats[0] >= 150, 3000);
		press(SELECT);
		if (jumpAt > 0) {
			waitFor("the jump mark", () -> game.phaseStats[0] >= jumpAt, 5000);
			press(SELECT);
		}
		waitFor("the landing", () -> game.stage == 4, 5000);
	}

	/** Waits until 550 ms after the landing: the result track has started and keys count again. */
	public static void afterLanding() {
		GameCanvas game = GameCanvas.instance;
		waitFor("500 ms after the landing", () -> game.elapsedTime(4, GameUtil.now()) - game.elapsedTime(3, GameUtil.now()) > 550, 3000);
	}

	/** After a landing: the select key starts the next attempt once 500 ms have passed. */
	public static void nextAttempt() {
		afterLanding();
		press(SELECT);
		waitFor("the next attempt", () -> GameCanvas.instance.stage == 0, 3000);
	}

	/** The pixels on the phone's screen. */
	public static int[] screen() {
		J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage image = (BufferedImage) display.getImage();
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** The player that MusicPlayer last started and has not stopped, or null. */
	public static Object playing() throws Exception {
		Field playing = MusicPlayer.class.getDeclaredField("playing");
		playing.setAccessible(true);
		return playing.get(null);
	}

	/** The player behind a track. */
	public static Object player(MusicPlayer track) throws Exception {
		Field player = MusicPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		return player.get(track);
	}

	/** Record 1 of a record store, as the game wrote it. */
	public static DataInputStream record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		} finally {
			rs.closeRecordStore();
		}
	}
}
