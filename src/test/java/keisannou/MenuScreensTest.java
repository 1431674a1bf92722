package keisannou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreensTest {
	@BeforeClass
	public static void home() throws Exception {
		// The saving test restarts the game with its record store in files under user.home.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
	}

	/**
	 * The main menu cursor starts on row 1, so row r needs r - 1 downs.
	 */
	private static Phone menuRow(final int row) throws Exception {
		final Phone phone = Phone.toMenu(false);
		phone.press(Phone.DOWN, row - 1);
		phone.press(Phone.FIRE);
		return phone;
	}

	/** The perfect-count table, the four charts and the three ranking tables. */
	@Test
	public void recordsBrowseAllPages() throws Exception {
		final Phone phone = menuRow(3);
		assertEquals(9, phone.num("screen"));
		assertEquals(0, phone.num("subState"));
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.num("subState"));
		// Left twice from page 1 goes 1, 0, then wraps to 8.
		phone.press(Phone.LEFT, 2);
		assertEquals(8, phone.num("subState"));
		assertNotNull(((Object[]) phone.get("rankImages"))[0]);
		// The mixed mode's per-operation chart (7) is not a page of its own here.
		phone.press(Phone.LEFT);
		assertEquals(6, phone.num("subState"));
		phone.press(Phone.RIGHT);
		assertEquals(8, phone.num("subState"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.num("screen"));
	}

	/** Each settings row changes with left/right, and R saves them. */
	@Test
	public void settingsChangeAndSave() throws Exception {
		final Phone phone = menuRow(4);
		assertEquals(10, phone.num("screen"));
		// The second row is the hint; right turns it off.
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		assertEquals(false, phone.get("hintOn"));
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT);
		assertEquals(1, phone.num("transposed"));
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT);
		// The wallpaper row; left sets wallIndex 5.
		assertEquals(5, phone.num("wallIndex"));
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		// Option B: # is minus and * is next.
		assertArrayEquals(new int[] {65536, 32768}, (int[]) phone.get("keyMasks"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.num("screen"));
		final byte[] record = Phone.saved();
		// Bytes 1 to 4 follow the settings rows: hint off, transposed, wallpaper 5, option B.
		assertArrayEquals(new byte[] {0, 1, 5, 1}, new byte[] {record[1], record[2], record[3], record[4]});
	}

	/** Four help pages, turned both ways with wrap-around. */
	@Test
	public void helpPagesTurn() throws Exception {
		final Phone phone = menuRow(5);
		assertEquals(13, phone.num("screen"));
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.num("helpPage"));
		phone.press(Phone.LEFT, 2);
		assertEquals(3, phone.num("helpPage"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.num("screen"));
		assertEquals(0, phone.num("helpPage"));
	}

	/** The credits, and R returns. */
	@Test
	public void aboutShowsCredits() throws Exception {
		final Phone phone = menuRow(6);
		assertEquals(19, phone.num("screen"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.num("screen"));
	}

	/** R returns; L opens the portal page and ends the game. */
	@Test
	public void moreGamesEndsTheGame() throws Exception {
		final Phone phone = menuRow(7);
		assertEquals(20, phone.num("screen"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.num("screen"));
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.ended());
	}

	/** R on the question returns; L, then R, ends the game. */
	@Test
	public void exitEndsTheGame() throws Exception {
		final Phone phone = menuRow(8);
		assertEquals(21, phone.num("screen"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.num("screen"));
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT_SOFT);
		// Screen 22 is the second question; the game ends only on its right soft.
		assertEquals(22, phone.num("screen"));
		assertFalse(phone.ended());
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.ended());
	}

	/** Hidden, the game pauses and its music stops; OK and startApp bring both back. */
	@Test
	public void interruptionPausesAndResumes() throws Exception {
		final Phone phone = Phone.toMenu(true);
		playing(phone);
		// hideNotify and pauseApp both pause to screen 24 and drop the player.
		phone.canvas.getClass().getMethod("hideNotify").invoke(phone.canvas);
		assertEquals(24, phone.num("screen"));
		assertNull(phone.get("player"));
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("screen"));
		playing(phone);
		phone.midlet.getClass().getMethod("pauseApp").invoke(phone.midlet);
		assertEquals(24, phone.num("screen"));
		assertNull(phone.get("player"));
		// startApp brings the music back without a key press.
		phone.midlet.getClass().getMethod("startApp").invoke(phone.midlet);
		playing(phone);
	}

	/** The title track plays and loops at end of media; none when sound is off. */
	@Test
	public void musicLoopsAndStaysOffWhenAskedTo() throws Exception {
		Phone phone = Phone.toMenu(true);
		// 2 is the title track.
		assertEquals(2, phone.num("lastMusic"));
		final Player first = playing(phone);
		// The wait must outlast the track, so that end of media has made a new player.
		Thread.sleep(2000);
		assertNotSame(first, playing(phone));
		assertEquals(2, phone.num("lastMusic"));
		phone = Phone.toMenu(false);
		phone.play(1, 0, 0);
		// With sound off there is no player even in a game.
		assertNull(phone.get("player"));
	}

	/** Waits for the game's player to play; a loop's next player is briefly not yet started. */
	private static Player playing(final Phone phone) throws Exception {
		Player player = null;
		// About one second in 10 ms steps.
		for (int i = 0; i < 100; i++) {
			player = (Player) phone.get("player");
			if (player != null && player.getState() == Player.STARTED) {
				return player;
			}
			Thread.sleep(10);
		}
		// fail always throws, so the return below is never reached; Java still needs it.
		fail("no player started: " + player);
		return player;
	}

	/** What is saved in "SAVE" is read back at the next start. */
	@Test
	public void savedSettingsSurviveARestart() throws Exception {
		new File(System.getProperty("user.home"), ".microemulator/suite-null/SAVE.rs").delete();
		Phone phone = Phone.toMenu(false, true);
		// Down 3 from row 1 reaches settings; down 2 more reaches the transposed row.
		phone.press(Phone.DOWN, 3);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT_SOFT);
		// Right soft saves the whole 178-byte record at once.
		assertEquals(178, Phone.saved().length);
		// A new start with the file store reads transposed back from the saved record.
		phone = Phone.start(true);
		assertEquals(1, phone.num("transposed"));
	}
}
