import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Exit from the menu, and what the next start loads from the record stores.
 */
public class ExitTest {

	@Test
	public void exitSavesTheSettingsAndTheNextStartLoadsThemWithTheHighScores() {
		Phone.boot();
		GameCanvas game = GameCanvas.instance;
		Phone.open(9);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.pressTo(Phone.SELECT, 10);
		Phone.press(Phone.SELECT);
		String name = game.scoreNames[0];
		Phone.pressTo(Phone.SOFT2, 5);

		Phone.open(12);
		Phone.waitFor("the MIDlet's end", () -> GameMidlet.destroyed, 3000);

		// a new start: the fields hold their first values until the stores are read
		MusicPlayer.enabled = true;
		game.nameEnabled = false;
		game.scoreNames[0] = "-";
		game.scoreRanks[0] = 0;
		game.loadSettings();
		game.loadHighScores();
		assertFalse(MusicPlayer.enabled);
		assertTrue(game.nameEnabled);
		assertEquals(name, game.scoreNames[0]);
		assertEquals("never ranked", -1, game.scoreRanks[0]);
	}
}
