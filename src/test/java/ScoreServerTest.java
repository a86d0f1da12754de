/*
 * Starts the score server from stubs/ in a new JVM before each test and kills it after, collecting
 * each line it prints as one answered request. The tests submit from the high scores screen and
 * from the end of a Competition round, then check the ranks, names and totals the game reads back
 * and what HIGHSCORESL stores. The server keeps its entries in memory, so each test begins with an
 * empty ranking. One test stops the server to reach the error screen, then starts it again for the
 * retry.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Submission, the online list and Competition, against the score server stand-in in stubs/,
 * started fresh for each test on the port of the JAD's BaseUrl.
 */
public class ScoreServerTest {

	private final GameCanvas game = GameCanvas.instance;

	/**
	 * Replaced in each test by startServer.
	 */
	private Process server;

	/** The requests the server answered, as it logs them. */
	private final List<String> requests = new Vector<>();

	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Before
	public void startServer() throws Exception {
		// The java launcher of the running JRE, which can run the single source file directly.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/ScoreServer.java", "longjump.jad").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		String line = out.readLine();
		// Reading the first line waits until the server listens, before the game sends anything.
		assertTrue("the score server starts: " + line, line != null && line.startsWith("score server on"));
		// Every later line is the server's log of one answered request.
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = out.readLine()) != null;) requests.add(l);
			} catch (Exception e) {
			}
		});
		// A daemon, so it never keeps the test JVM running; its loop ends when the process exits
		// and the stream closes.
		reader.setDaemon(true);
		reader.start();
	}

	@After
	public void stopServer() throws Exception {
		server.destroy();
		// Waits for the process to end so the port is free for the next test's server.
		server.waitFor();
	}

	/** Plays three attempts, the first one jumped in time, and takes the right soft key. */
	private int playARound() {
		// The first attempt jumps at 650 and scores; the two others press select at distance 160.
		Phone.attempt(650);
		Phone.nextAttempt();
		Phone.attempt(160);
		Phone.nextAttempt();
		Phone.attempt(160);
		// The right soft key after the third attempt ends the round; currentScore is read right
		// after the press.
		Phone.press(Phone.SOFT2);
		return game.currentScore;
	}

	@Test
	public void practiceSubmitRanksThePlayerBesideAnotherPhone() throws Exception {
		// Another phone submits 100 first, so the ranking has two entries.
		InputStream other = new URL(GameMidlet.baseUrl + "phone=5550199&game=1&score=100&tms=0&t=0").openStream();
		other.close();
		Phone.open(5);
		assertTrue(playARound() > 100);
		Phone.waitFor("the high scores", () -> game.currentScreen == 4, 3000);
		int best = game.scoreTotals[0];
		// The left soft key on the high scores submits; outcome 1 marks the server's answer.
		Phone.press(Phone.SOFT1);
		Phone.waitFor("the answer", () -> GameCanvas.outcome == 1 && game.currentScreen == 4 && game.nextScreen == -1, 5000);

		// Entry 0 is the caller's own rank and best; from entry 1 on comes the top list: this
		// phone first, then the other phone's 100, then -1 for rows the answer did not fill.
		assertEquals(1, game.scoreRanks[0]);
		assertEquals(best, game.scoreTotals[0]);
		assertEquals(1, game.scoreRanks[1]);
		assertEquals(best, game.scoreTotals[1]);
		assertEquals(2, game.scoreRanks[2]);
		assertEquals(100, game.scoreTotals[2]);
		assertEquals(-1, game.scoreRanks[3]);
		DataInputStream stored = Phone.record("HIGHSCORESL");
		// The first int of the record now holds the rank 1 from the answer.
		assertEquals(1, stored.readInt());
	}

	@Test
	public void aNameSetInTheNameEntryComesBackDecoded() {
		Phone.open(9);
		while (GameCanvas.optionIndex != 1) Phone.press(Phone.DOWN);
		Phone.pressTo(Phone.SELECT, 10);
		while (game.scoreNames[0].length() > 0) Phone.press(Phone.CLEAR);
		while (GameCanvas.charCol != 1) Phone.press(Phone.RIGHT);
		while (GameCanvas.charRow != 0) Phone.press(Phone.UP);
		// Column 1 of row 0 adds "B"; right moves to column 2, so the next select adds "C".
		Phone.press(Phone.SELECT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.pressTo(Phone.SOFT2, 5);

		Phone.open(7);
		Phone.press(Phone.SOFT1);
		Phone.waitFor("the answer", () -> GameCanvas.outcome == 1 && game.currentScreen == 4, 5000);
		// The first request carries the name in the encoding of GameUtil.encodeUtf8; the server
		// sends it back as it came, and the game decodes it into scoreNames.
		assertTrue(requests.get(0).contains("&name=" + GameUtil.encodeUtf8("BC") + "&"));
		assertEquals("BC", game.scoreNames[0]);
		assertEquals("BC", game.scoreNames[1]);
		assertFalse("the name is sent once", game.nameEnabled);
	}

	@Test
	public void competitionDoneSendsTheRunsBestAndReturnsToTheMenu() {
		Phone.open(6);
		assertTrue(game.hardMode);
		int best = playARound();
		// In Competition the round's end submits by itself and returns to the menu, screen 0.
		Phone.waitFor("the answer", () -> GameCanvas.outcome == 1 && game.currentScreen == 0, 8000);
		assertTrue(requests.get(0).contains("&score=" + best + "&"));
		assertTrue(requests.get(0).contains("&c=1&"));
		assertEquals(best, game.scoreTotals[0]);
	}

	@Test
	public void withNoServerTheErrorOffersRetryAndBack() throws Exception {
		// Stops the server so the request fails: outcome -1 and the error screen, 9.
		stopServer();
		Phone.open(7);
		Phone.press(Phone.SOFT1);
		Phone.waitFor("the error", () -> GameCanvas.outcome == -1, 5000);
		assertEquals(9, game.currentScreen);
		assertFalse(GameUtil.fetching);
		// The right soft key on the error leaves to the high scores.
		Phone.pressTo(Phone.SOFT2, 4);
		// a run paused by the host stays paused, under the overlay
		Phone.open(5);
		Phone.sleep(400);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the run-up", () -> game.stage == 1, 1000);
		game.hideNotify();
		// Showing the canvas again leaves the run paused; only select resumes it.
		game.showNotify();
		assertTrue(game.paused && !GameUtil.fetching);
		Phone.press(Phone.SELECT);
		Phone.open(7);

		Phone.press(Phone.SOFT1);
		Phone.waitFor("the error", () -> GameCanvas.outcome == -1, 5000);
		// The server starts again before the left soft key retries, so the retry is the only
		// request it answers.
		startServer();
		Phone.press(Phone.SOFT1);
		Phone.waitFor("the answer", () -> GameCanvas.outcome == 1 && game.currentScreen == 4, 5000);
		assertEquals(1, requests.size());
	}
}
