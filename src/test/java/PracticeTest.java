/*
 * Plays Practice through Phone.attempt, which presses select as the runner's distance in
 * phaseStats[0] reaches each mark, and checks each attempt's score and the track played after the
 * landing. A jump at distance 650 scores more than one at 550, and a run with no jump scores -2.
 * The right soft key after the third attempt saves the best score; leaving before that saves
 * nothing.
 */
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Practice: three attempts on real time, with the jump timed by the runner's distance.
 */
public class PracticeTest {

	private final GameCanvas game = GameCanvas.instance;

	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Test
	public void threeAttemptsKeepTheBestAndDoneSavesItAndOpensTheHighScores() throws Exception {
		Phone.open(5);
		Phone.attempt(650);
		int first = game.attemptScores[0];
		assertTrue("a jump made in time scores", first > 0);
		Phone.afterLanding();
		// A scoring attempt plays the victory track after the landing.
		assertSame(Phone.player(MusicPlayer.victoryTrack), Phone.playing());

		Phone.nextAttempt();
		Phone.attempt(0);
		assertEquals("a run never jumped steps past the line", -2, game.attemptScores[1]);
		Phone.afterLanding();
		// A foul attempt plays the defeat track.
		assertSame(Phone.player(MusicPlayer.defeatTrack), Phone.playing());

		Phone.nextAttempt();
		Phone.attempt(550);
		int third = game.attemptScores[2];
		assertTrue(third > 0 && third < first);
		Phone.afterLanding();
		// Select after the third attempt starts no new one: the stage stays at the landing.
		Phone.press(Phone.SELECT);
		assertEquals("no fourth attempt", 4, game.stage);

		// The right soft key opens the high scores (screen 4) and saves the best attempt in
		// HIGHSCORESL: an int, the name as UTF, then that score.
		Phone.pressTo(Phone.SOFT2, 4);
		assertEquals(first, game.scoreTotals[0]);
		DataInputStream stored = Phone.record("HIGHSCORESL");
		stored.readInt();
		stored.readUTF();
		assertEquals(first, stored.readInt());
	}

	@Test
	public void theRightSoftKeyBeforeTheThirdAttemptLeavesWithoutSaving() {
		Phone.open(5);
		Phone.attempt(0);
		// After one attempt the right soft key goes straight back to the menu, with nothing saved.
		Phone.pressTo(Phone.SOFT2, 0);
		assertFalse(game.scoresSaved);
	}
}
