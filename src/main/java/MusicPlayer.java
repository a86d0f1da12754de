/*
 * One MIDI player is built and prefetched per track when the class loads. Each instance owns its
 * own player. The static playing field holds the one player currently started, so starting another
 * track first stops it. Replaying the same track within 1000 ms of its last start does nothing.
 * setEnabled(false) stops the current track.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * This is a very basic MIDI Player
 */
public class MusicPlayer
{
	public static MusicPlayer emptyTrack = new MusicPlayer("/empty.mid");
	public static MusicPlayer introTrack = new MusicPlayer("/intro.mid");
	public static MusicPlayer victoryTrack = new MusicPlayer("/victory.mid");
	public static MusicPlayer defeatTrack = new MusicPlayer("/defeat.mid");
	public static MusicPlayer fireTrack = new MusicPlayer("/fire.mid");
	public static MusicPlayer crowdTrack = new MusicPlayer("/crowd.mid");

	public static boolean enabled = true;
	
	public static void setEnabled(final boolean value) {
		enabled = value;
		
		// stop the current track when music gets disabled
		if (!enabled) {
			stopPlaying();
		}
	}
	
	private static Player playing = null;

	/**
	 * This field is shared by all tracks and updated on each successful start.
	 */
	private static long lastStartTime = System.currentTimeMillis();

	public static void stopPlaying()
	{
		if (playing != null)
		{
			try
			{
				playing.stop();
				playing.prefetch();
				playing.deallocate();
			}
			catch (final Exception e)
			{
			}
			// Cleared even if stopping threw, so the next play starts fresh.
			playing = null;
		}
	}

	public MusicPlayer() {
	}

	public MusicPlayer(final String file) {
		load(file);
	}

	public void load(final String file)
	{
		try
		{
			// Any load error is swallowed and player stays null, so play() on this track does
			// nothing.
			player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/midi");
			player.setLoopCount(1);
			player.realize();
			player.prefetch();
			System.gc();
		}
		catch (final Exception e)
		{
		}
	}
	
	public void play()
	{
		// For example, replaying the current track 400 ms after its start returns here.
		if (player != playing) {
			stopPlaying();
		}
		else if (System.currentTimeMillis() - lastStartTime < 1000) {
			return;
		}
		if (player != null && enabled)
		{
			try
			{
				player.stop();
				player.realize();
				player.prefetch();
				// A restart plays the track from its beginning.
				player.setMediaTime(0);
				player.start();
				lastStartTime = System.currentTimeMillis();
				playing = player;
			}
			catch (final Exception e)
			{
			}
		}
	}

	private Player player = null;

}
