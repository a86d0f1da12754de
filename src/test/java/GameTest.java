/*
 * Drives the booted game through its menu, high scores, options, name entry, about text, help,
 * music toggle and pause, by key presses through Phone and by reading the fields of GameCanvas.
 * Every test shares the one canvas and its in-memory record stores. Each test reaches its screen
 * with Phone.open or Phone.toMenu, so it starts from the main menu whatever screen the previous
 * test left. Most tests end by going back to the menu with the right soft key.
 */
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The local screens of shared/jobs.md, through the game booted in the headless emulator.
 */
public class GameTest {

	private final GameCanvas game = GameCanvas.instance;

	/**
	 * Phone.boot returns at once after the first call, so every test class may call it.
	 */
	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Test
	public void startShowsTheLogosThenTheMenuWithTheStrings() {
		// Phone.boot stamps both times while polling every 5 ms, so the 2900 ms bound leaves room
		// for that polling delay below the 3 s.
		assertTrue("the second logo stays 3 s", Phone.menuShown - Phone.logo2Shown >= 2900);
		assertEquals(47, GameData.strings.length);
		// GameData.strings has 47 entries, so id 46 is the last string.
		assertEquals(35, GameUtil.getString(46).length());
		// no HIGHSCORESL yet: loadHighScores fills the empty list
		assertEquals("-", game.scoreNames[10]);
	}

	@Test
	public void menuWrapsBothWaysAndSelectOpensTheEntryWithTheFireTrack() throws Exception {
		Phone.toMenu();
		while (GameCanvas.menuIndex != 0) Phone.press(Phone.UP);
		// The menu has seven entries, 0 to 6: up from entry 0 wraps to 6, and down from 6 wraps
		// back to 0.
		Phone.press(Phone.UP);
		assertEquals(6, GameCanvas.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, GameCanvas.menuIndex);
		for (int i = 0; i < 5; i++) Phone.press(Phone.DOWN);
		// Five presses down from entry 0 reach entry 5, whose select opens screen 7.
		Phone.pressTo(Phone.SELECT, 7);
		// The player behind the fire track must be the object in MusicPlayer's private playing
		// field, both read by reflection.
		assertSame(Phone.player(MusicPlayer.fireTrack), Phone.playing());
		Phone.pressTo(Phone.SOFT2, 0);
	}

	@Test
	public void highScoresScrollFiveRowsAtMostAndGoBack() {
		Phone.open(7);
		assertEquals(4, game.currentScreen);
		// Seven presses down, but the offset stops at 5, the furthest the list scrolls.
		for (int i = 0; i < 7; i++) Phone.press(Phone.DOWN);
		assertEquals(5, GameCanvas.listOffset);
		Phone.press(Phone.UP);
		assertEquals(4, GameCanvas.listOffset);
		Phone.pressTo(Phone.SOFT2, 0);
	}

	@Test
	public void optionsChooseWithWrapAndToggleMusicOrOpenTheNameEntry() {
		Phone.open(9);
		while (GameCanvas.optionIndex != 0) Phone.press(Phone.DOWN);
		// Options has two rows, 0 and 1, so up from row 0 wraps to row 1.
		Phone.press(Phone.UP);
		assertEquals(1, GameCanvas.optionIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, GameCanvas.optionIndex);
		boolean music = MusicPlayer.enabled;
		// no move since Options was opened, as when select is pressed at once
		GameCanvas.prevOptionIndex = GameCanvas.optionIndex;
		// The pixels before the toggle, to compare with the screen after it.
		int[] shown = Phone.screen();
		Phone.press(Phone.SELECT);
		assertEquals(!music, MusicPlayer.enabled);
		assertFalse("the Music row shows the new value", Arrays.equals(shown, Phone.screen()));
		// Right on the Music row toggles it too, back to the value it had.
		Phone.press(Phone.RIGHT);
		assertEquals(music, MusicPlayer.enabled);
		Phone.press(Phone.DOWN);
		// Down moves to the Name row, whose select opens the name entry (screen 10); the two soft
		// key presses below go back through Options (5) to the menu.
		Phone.pressTo(Phone.SELECT, 10);
		Phone.pressTo(Phone.SOFT2, 5);
		Phone.pressTo(Phone.SOFT2, 0);
	}

	@Test
	public void nameEntryWrapsAddsSixCharactersAtMostDeletesAndSavesAChangedName() throws Exception {
		Phone.open(9);
		Phone.press(Phone.DOWN);
		Phone.pressTo(Phone.SELECT, 10);
		while (game.scoreNames[0].length() > 0) Phone.press(Phone.CLEAR);
		while (GameCanvas.charCol != 0) Phone.press(Phone.LEFT);
		while (GameCanvas.charRow != 0) Phone.press(Phone.UP);
		// Cell (0, 0) of the character grid adds "A".
		Phone.press(Phone.SELECT);
		assertEquals("A", game.scoreNames[0]);
		// from the first cell, left and up wrap to the last one: the delete cell
		Phone.press(Phone.LEFT);
		Phone.press(Phone.UP);
		// The grid has seven columns and five rows, and the last cell, column 6 row 4, deletes a
		// character.
		assertEquals(6, GameCanvas.charCol);
		assertEquals(4, GameCanvas.charRow);
		Phone.press(Phone.SELECT);
		assertEquals("", game.scoreNames[0]);
		// Right and down wrap back from the delete cell to cell (0, 0).
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		// Seven selects add only six characters: the name holds six at most.
		for (int i = 0; i < 7; i++) Phone.press(Phone.SELECT);
		assertEquals("AAAAAA", game.scoreNames[0]);
		Phone.press(Phone.CLEAR);
		// Clear removes the last "A" and right moves to column 1, so the select adds "B", giving
		// "AAAAAB".
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		// Leaving the name entry saves the changed name: record 1 of HIGHSCORESL holds an int,
		// then the name as UTF.
		Phone.pressTo(Phone.SOFT2, 5);
		assertTrue(game.nameEnabled);
		DataInputStream stored = Phone.record("HIGHSCORESL");
		stored.readInt();
		assertEquals("AAAAAB", stored.readUTF());
		// a moment later, right on the Name row opens the name entry; the cursor stays where it was
		int col = GameCanvas.charCol;
		Phone.sleep(250);
		Phone.pressTo(Phone.RIGHT, 10);
		assertEquals(col, GameCanvas.charCol);
		Phone.pressTo(Phone.SOFT2, 5);
		Phone.pressTo(Phone.SOFT2, 0);
	}

	@Test
	public void aboutHasTheKeyNameAndScrollsWithItsBar() {
		Phone.open(10);
		assertFalse(GameUtil.getString(31).contains("%s"));
		// Index 8 holds the largest scroll offset and index 7 the current one, as the asserts
		// below read them.
		assertTrue("the about text is longer than its box", game.aboutText[8] > 0);
		assertTrue("the top and the bottom show every line", game.aboutText[8] <= game.aboutText[6] - game.aboutText[4]);
		// One held press of down scrolls all the way to the largest offset.
		Phone.press(Phone.DOWN);
		assertEquals(game.aboutText[8], game.aboutText[7]);
		Phone.press(Phone.UP);
		assertEquals(0, game.aboutText[7]);
		// thirty short lines, more than the first array holds, page one step a press
		short[] about = game.aboutText;
		// Thirty NUL characters, each replaced by "a\n", make thirty one-letter lines.
		String lines = new String(new char[30]).replace("\0", "a\n");
		// Lays the lines out in the box of the about text, entries 3 to 6.
		game.aboutText = GameUtil.layoutText(lines, GameCanvas.bodyFont, new int[] {about[3], about[4], about[5], about[6]});
		assertEquals(30, game.aboutText[1]);
		Phone.press(Phone.DOWN);
		// With thirty lines, one press moves the offset by one step of 140.
		assertEquals(140, game.aboutText[7]);
		// Puts the real layout back so the screen shows the about text again.
		game.aboutText = about;
		// a hyphenated word breaks after the hyphen and keeps every character
		String word = "aaaa-bbbb";
		// The box is as wide as "aaaa-bb", too narrow for the whole word, so it breaks into two
		// lines. Line entries start at index 9, three values each: the first line's start and end
		// offsets are at 9 and 10, the second line's at 12 and 13.
		short[] broken = GameUtil.layoutText(word, GameCanvas.bodyFont, new int[] {0, 0, GameCanvas.bodyFont.stringWidth("aaaa-bb"), 50});
		assertEquals(2, broken[1]);
		assertEquals("aaaa-", word.substring(broken[9], broken[10]));
		assertEquals("bbbb", word.substring(broken[12], broken[13]));
		Phone.pressTo(Phone.SOFT2, 0);
	}

	@Test
	public void helpShowsUntilTheRightSoftKey() {
		Phone.open(11);
		// Neither select nor the left soft key leaves help: the screen stays 7.
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SOFT1);
		assertEquals(7, game.currentScreen);
		Phone.pressTo(Phone.SOFT2, 0);
	}

	@Test
	public void starTogglesMusicStopsTheTrackAndShowsTheSpeaker() throws Exception {
		Phone.toMenu();
		// The tracks loaded if no "Can not open line" message reached System.err since the boot.
		assertFalse("the tracks load", Phone.errors.toString().contains("Can not open line"));
		assertTrue(MusicPlayer.enabled);
		Phone.press(Phone.STAR);
		assertFalse(MusicPlayer.enabled);
		assertNull(Phone.playing());
		// The star press sets soundIconTime, and the speaker shows while it is less than 500 ms
		// old.
		long age = System.currentTimeMillis() - GameCanvas.soundIconTime;
		assertTrue("the speaker shows for 500 ms", age >= 0 && age < 500);
		Phone.press(Phone.STAR);
		assertTrue(MusicPlayer.enabled);
	}

	@Test
	public void hidingTheCanvasPausesTheAttemptsClockUntilSelect() {
		Phone.open(5);
		// Waits so that select counts on the new play screen, as Phone.attempt does with 350 ms
		// after screenStartTime.
		Phone.sleep(400);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the run-up", () -> game.stage == 1, 1000);
		// Called directly, as the host does when the canvas is hidden.
		game.hideNotify();
		assertTrue(game.paused);
		// The time spent in stage 1; it must not grow during the 300 ms pause.
		long clock = game.elapsedTime(1, GameUtil.now());
		Phone.sleep(300);
		assertEquals(clock, game.elapsedTime(1, GameUtil.now()));
		Phone.press(Phone.DOWN);
		assertTrue("only select or the left soft key resumes", game.paused);
		Phone.press(Phone.SOFT1);
		assertFalse(game.paused);
		Phone.sleep(100);
		// After the resume the stage 1 clock runs again, so 100 ms later it differs.
		assertNotEquals(clock, game.elapsedTime(1, GameUtil.now()));
		Phone.pressTo(Phone.SOFT2, 0);
	}
}
