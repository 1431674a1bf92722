package keisannou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class BasicModeTest {
	@BeforeClass
	public static void home() throws Exception {
		// The bookmark test restarts the game with its record store in files under user.home.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
	}

	/** A basic board typed, scored cell by cell, certified, counted and saved. */
	@Test
	public void basicBoardIsScoredAndCounted() throws Exception {
		// Sound off, so no music player runs during the test.
		final Phone phone = Phone.toMenu(false);
		// Row 1 is basic mode; row 0 of each next menu gives mode 0 and operation 0, as asserted.
		phone.play(1, 0, 0);
		assertEquals(0, phone.num("mode"));
		assertEquals(0, phone.num("operation"));
		// Two digits move on by themselves; one digit moves on with the next key.
		phone.type(phone.answer(0, 0));
		phone.type(phone.answer(1, 0));
		assertEquals(2, phone.num("cursorCol"));
		phone.press(Phone.RIGHT_SOFT);
		// Writes 98 cells straight into the game's arrays; the cursor does not move, so it is set
		// by hand next.
		phone.fill(2);
		phone.set("cursorCol", 8);
		phone.set("cursorRow", 9);
		phone.type(phone.answer(8, 9));
		phone.type(phone.answer(9, 9));
		// 99 is the full-board state, reached by committing the last cell.
		assertEquals(99, phone.num("subState"));
		// The basic clock counts up, so after play it is above zero.
		assertTrue(phone.num("timeLeft") > 0);
		phone.press(Phone.FIRE);
		// The bookmark question comes first; the left soft key skips the save.
		phone.waitFor("screen", 14);
		phone.press(Phone.LEFT_SOFT);
		phone.reveal();
		// Every one of the 100 cells is marked in the reveal.
		assertEquals(100, phone.num("markCount"));
		// 201 is reached with the seal shown for an all-correct board.
		phone.waitFor("subState", 201);
		assertNotNull(phone.get("sealImage"));
		phone.press(Phone.FIRE);
		phone.waitFor("screen", 9);
		// The store was not restarted, so record 1 holds only this game's result.
		final byte[] record = Phone.saved();
		// Bytes 12 and 44 are both 1 after this one perfect board; 135 holds 111, the none value,
		// as no puzzle was bookmarked.
		assertEquals(1, record[12]);
		assertEquals(1, record[44]);
		assertEquals(111, record[135]);
		// Skipping the question leaves no bookmark.
		assertEquals(0, phone.num("bookmark"));
	}

	/** The board saved as a bookmark is played again from the fifth row, also after a restart. */
	@Test
	public void bookmarkReplaysTheSamePuzzle() throws Exception {
		// The file store under the temporary user.home is removed so the restart reads only what
		// this test saves.
		new File(System.getProperty("user.home"), ".microemulator/suite-null/SAVE.rs").delete();
		Phone phone = Phone.toMenu(false, true);
		phone.play(1, 1, 0);
		// The game's arrays are live, so the expected operands are copied before anything deals
		// new ones.
		final int[][] operands = copy((int[][]) phone.get("operands"));
		phone.fill(0);
		// fill does not move the cursor or check the board; advanceCell marks it full.
		phone.call("advanceCell");
		phone.press(Phone.FIRE);
		phone.waitFor("screen", 14);
		// Up picks the save row of the bookmark question, where left soft skips it.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.reveal();
		phone.waitFor("subState", 201);
		phone.press(Phone.FIRE);
		phone.waitFor("screen", 9);
		phone.press(Phone.RIGHT_SOFT);
		// Right soft from the results goes to the operation menu, subState 10.
		assertEquals(10, phone.num("subState"));
		// The bookmark adds a fifth row: up from subtraction wraps to it.
		phone.press(Phone.UP, 2);
		assertEquals(4, phone.num("cursorRow"));
		phone.press(Phone.FIRE);
		phone.toGrid();
		assertEquals(1, phone.num("operation"));
		assertArrayEquals(operands, (int[][]) phone.get("operands"));

		// A fresh start with the file store: only the saved record can bring back the puzzle.
		phone = Phone.toMenu(false, true);
		// Row 4 of the operation menu is the bookmark; it has no level menu.
		phone.play(1, 4);
		assertEquals(1, phone.num("operation"));
		assertArrayEquals(operands, (int[][]) phone.get("operands"));
	}

	/** Main menu row 0 repeats the last mode, operation and level. */
	@Test
	public void lastRecordRepeatsTheLastChoice() throws Exception {
		final Phone phone = Phone.toMenu(false);
		// Level row 1 gives level 2, as asserted below.
		phone.play(1, 2, 1);
		assertEquals(2, phone.num("level"));
		// Left soft opens the pause menu; up wraps to its last row.
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("screen", 11);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("screen", 2);
		// The main menu comes back on row 0, which repeats the last choice.
		assertEquals(0, phone.num("cursorRow"));
		phone.press(Phone.FIRE);
		phone.toGrid();
		assertEquals(0, phone.num("mode"));
		assertEquals(2, phone.num("operation"));
		assertEquals(2, phone.num("level"));
	}

	/** The pause menu keeps the cursor and input, and opens help and settings and comes back. */
	@Test
	public void pauseMenuResumesWhereItWas() throws Exception {
		final Phone phone = Phone.toMenu(false);
		phone.play(1, 0, 0);
		// The cursor moves to cell 1,1 before pausing; it must still be there on resume.
		phone.press(Phone.RIGHT);
		phone.press(Phone.DOWN);
		// Screen 23 is the pause menu.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(23, phone.num("screen"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(13, phone.num("screen"));
		// Right soft from help returns to the pause menu, not the main menu.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(23, phone.num("screen"));
		// The pause menu kept its row, so one more down reaches settings.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(10, phone.num("screen"));
		// Settings from the pause menu have four rows: the wallpaper row is left out.
		phone.press(Phone.UP);
		assertEquals(3, phone.num("cursorRow"));
		// Back in the pause menu, up twice reaches row 0, which resumes the grid on screen 4.
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.UP, 2);
		phone.press(Phone.FIRE);
		assertEquals(4, phone.num("screen"));
		assertEquals(1, phone.num("cursorCol"));
		assertEquals(1, phone.num("cursorRow"));
		// The grid resumes between two cells: the next answer lands whole and the cursor moves on.
		final int value = phone.answer(1, 1);
		phone.type(value);
		assertEquals(Math.abs(value), ((int[][]) phone.get("answers"))[1][1]);
		assertEquals("2,1", phone.num("cursorCol") + "," + phone.num("cursorRow"));
		assertEquals(0, ((int[][]) phone.get("cellFlags"))[2][1]);
	}

	private static int[][] copy(final int[][] a) {
		return new int[][] {a[0].clone(), a[1].clone()};
	}
}
