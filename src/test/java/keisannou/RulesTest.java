/*
 * Calls the game's rule methods by reflection in one game that is started once for the whole
 * class. Before each test, hideNotify pauses the game on screen 24 so that its tick leaves the
 * fields alone. The tests set canvas fields, call writeSave, readSave, insertScore, computeAnswer,
 * isCellCorrect, setupRound and advanceCell, and compare the fields or the saved record
 * afterwards. The last two tests load AnimationData and ImageUtil through the emulator's class
 * loader and check the pixels they draw. Fields carry over from one test to the next because the
 * game is shared, so each test sets the state it depends on.
 */
package keisannou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's rules, called in a running game that the phone has paused (screen 24), so
 * its tick leaves them alone.
 */
public class RulesTest {
	/**
	 * Shared by every test; it is set once in startGame.
	 */
	private static Phone phone;

	@BeforeClass
	public static void startGame() throws Exception {
		phone = Phone.toMenu(false);
	}

	@Before
	public void pause() throws Exception {
		// A test that moves screen elsewhere sets it back to 24 after its call, so the game stays
		// paused.
		phone.canvas.getClass().getMethod("hideNotify").invoke(phone.canvas);
	}

	/** What writeSave writes, readSave reads back; 100 and 111 stand for none. */
	@Test
	public void saveRecordRoundTrip() throws Exception {
		phone.set("musicOn", false);
		phone.set("hintOn", false);
		phone.set("transposed", 1);
		phone.set("wallIndex", 4);
		phone.set("inputOption", 1);
		phone.set("bookmark", 1);
		phone.set("mode", 2);
		// An operation of -1 must come back as -1 after the round trip.
		phone.set("operation", -1);
		phone.set("level", 3);
		((int[][]) phone.get("playCounts"))[1][2] = 1234;
		((int[][]) phone.get("perfectCounts"))[3][3] = 99;
		((int[][]) phone.get("highScores"))[2][9] = 400;
		final int[][] operands = (int[][]) phone.get("operands");
		// Negative values and 100 check that the puzzle bytes keep the sign and reach the top of
		// the range.
		operands[0][0] = -7;
		operands[0][5] = -1;
		operands[1][9] = 100;
		phone.set("selectedMode", 0);
		phone.set("selectedOperation", 3);
		phone.set("selectedLevel", 2);
		// The puzzle is written only from the bookmark screen.
		phone.set("screen", 14);
		// The call writes record 1 of the store SAVE, which is 178 bytes long.
		phone.call("writeSave", "SAVE");
		phone.set("screen", 24);
		final byte[] record = Phone.saved();
		assertEquals(178, record.length);
		// These two bytes hold the markers 100 and 111 instead of a stored number.
		assertEquals(100, record[9]);
		assertEquals(111, record[145]);

		// Every field is changed from the value it was saved with, so each assertion after
		// readSave can pass only if readSave restored that field.
		phone.set("hintOn", true);
		phone.set("transposed", 0);
		phone.set("wallIndex", 0);
		phone.set("inputOption", 0);
		phone.set("bookmark", 0);
		phone.set("mode", 0);
		phone.set("operation", 0);
		phone.set("level", 0);
		((int[][]) phone.get("playCounts"))[1][2] = 0;
		((int[][]) phone.get("perfectCounts"))[3][3] = 0;
		((int[][]) phone.get("highScores"))[2][9] = 0;
		phone.set("operands", new int[2][10]);
		phone.set("selectedOperation", 0);
		phone.set("selectedLevel", 0);
		phone.call("readSave", "SAVE");
		assertEquals(false, phone.get("musicOn"));
		assertEquals(false, phone.get("hintOn"));
		assertEquals(Arrays.asList(1, 4, 1, 1, 2, -1, 3), Arrays.asList(phone.num("transposed"),
				phone.num("wallIndex"), phone.num("inputOption"), phone.num("bookmark"), phone.num("mode"),
				phone.num("operation"), phone.num("level")));
		assertEquals(1234, ((int[][]) phone.get("playCounts"))[1][2]);
		assertEquals(99, ((int[][]) phone.get("perfectCounts"))[3][3]);
		assertEquals(400, ((int[][]) phone.get("highScores"))[2][9]);
		final int[][] back = (int[][]) phone.get("operands");
		assertEquals(-7, back[0][0]);
		assertEquals(-1, back[0][5]);
		assertEquals(100, back[1][9]);
		assertEquals(3, phone.num("selectedOperation"));
		assertEquals(2, phone.num("selectedLevel"));
		assertEquals(0, phone.num("selectedMode"));

		// Read from the operation menu, the mode chosen there is kept.
		phone.set("mode", 0);
		// With screen 2 and subState 10, readSave keeps the mode already set but still restores
		// the operation.
		phone.set("screen", 2);
		phone.set("subState", 10);
		phone.call("readSave", "SAVE");
		phone.set("screen", 24);
		assertEquals(0, phone.num("mode"));
		assertEquals(-1, phone.num("operation"));
	}

	/** insertScore keeps a descending top ten; ties keep the older entry first. */
	@Test
	public void insertScoreOrdersAndSavesOnlyWhatPlaces() throws Exception {
		final int[] table = ((int[][]) phone.get("highScores"))[0];
		System.arraycopy(new int[] {90, 80, 80, 50, 0, 0, 0, 0, 0, 0}, 0, table, 0, 10);
		// The new 80 goes in after the two 80s already in the table, at index 3, and the 50 moves
		// down one place.
		assertEquals(3, phone.call("insertScore", 0, 80));
		assertArrayEquals(new int[] {90, 80, 80, 80, 50, 0, 0, 0, 0, 0}, table);
		assertEquals(80, Phone.saved()[75 + 7]);
		Arrays.fill(table, 5);
		// The table now holds only 5s but was not saved. Byte 82 still showing 80 means a 5, which
		// does not place, caused no write.
		assertEquals(-1, phone.call("insertScore", 0, 5));
		assertEquals(80, Phone.saved()[75 + 7]);
		// A 6 beats every 5 and goes in at index 0.
		assertEquals(0, phone.call("insertScore", 0, 6));
	}

	/** The minus flag, division without remainder, and uncommitted cells never counting. */
	@Test
	public void answersAndCellChecks() throws Exception {
		final int[][] operands = (int[][]) phone.get("operands");
		final int[][] answers = (int[][]) phone.get("answers");
		final int[][] flags = (int[][]) phone.get("cellFlags");
		operands[0][0] = 3;
		operands[1][0] = 5;
		phone.set("operation", 1);
		// Subtraction: 3 - 5 = -2.
		assertEquals(-2, phone.answer(0, 0));
		answers[0][0] = 2;
		flags[0][0] = 0x8007;
		// The digits hold 2 and the minus bit 0x8000 gives the sign, so -2 matches.
		assertEquals(true, phone.call("isCellCorrect", 0, 0));
		flags[0][0] = 7;
		assertEquals(false, phone.call("isCellCorrect", 0, 0));
		// 0x8003 lacks one of the bits in 7 that a committed cell has, so it fails even though the
		// digits and sign match.
		flags[0][0] = 0x8003;
		assertEquals(false, phone.call("isCellCorrect", 0, 0));
		phone.set("operation", 2);
		operands[0][0] = -4;
		assertEquals(-20, phone.answer(0, 0));
		phone.set("operation", 3);
		operands[0][0] = 17;
		// 17 / 5 gives 3, the quotient without its remainder.
		assertEquals(3, phone.answer(0, 0));
		phone.set("operation", 0);
		// Addition: 17 + 5 = 22.
		assertEquals(22, phone.answer(0, 0));
	}

	/** Operand ranges per operation and level, and a resumed puzzle keeps its operands. */
	@Test
	public void setupRoundDealsOperands() throws Exception {
		phone.set("mode", 0);
		phone.set("bookmark", 0);
		// Each row is {operation, level, lowest operand, highest operand}.
		final int[][] ranges = {{0, 0, 1, 10}, {1, 1, 1, 20}, {0, 2, -10, 10}, {1, 3, -20, 20}};
		for (final int[] r : ranges) {
			boolean negative = false;
			for (int deal = 0; deal < 5; deal++) {
				final int[][] operands = deal(r[0], r[1]);
				for (final int[] set : operands) {
					for (final int value : set) {
						assertTrue(value >= r[2] && value <= r[3] && value != 0);
						negative |= value < 0;
					}
				}
			}
			// Across five deals, negative operands appear only when level bit 2 is set, that is,
			// on levels 2 and 3.
			assertEquals((r[1] & 2) != 0, negative);
		}
		for (int deal = 0; deal < 5; deal++) {
			// Division at level 2 deals dividends from 1 to 100 and divisors from 1 to 10.
			final int[][] operands = deal(3, 2);
			for (int i = 0; i < 10; i++) {
				assertTrue(operands[0][i] >= 1 && operands[0][i] <= 100);
				assertTrue(operands[1][i] >= 1 && operands[1][i] <= 10);
			}
		}
		for (int deal = 0; deal < 40; deal++) {
			deal(2, 2);
			for (int x = 0; x < 10; x++) {
				for (int y = 0; y < 10; y++) {
					// Over forty multiplication deals at level 2, no cell's answer is -100.
					assertTrue(phone.answer(x, y) != -100);
				}
			}
		}
		final int[][] kept = deal(0, 3);
		// With bookmark bit 0x8000 set, setupRound keeps the operands it already has.
		phone.set("bookmark", 0x8000);
		assertArrayEquals(kept, deal(0, 3));
		phone.set("bookmark", 0);
	}

	private static int[][] deal(final int operation, final int level) throws Exception {
		phone.set("operation", operation);
		phone.set("level", level);
		phone.call("setupRound");
		final int[][] operands = (int[][]) phone.get("operands");
		// Copies are returned because the next deal refills the same arrays.
		return new int[][] {operands[0].clone(), operands[1].clone()};
	}

	/** advanceCell: commit, row-first or column-first with wrap, survival's check, full board. */
	@Test
	public void advanceCellMovesAndChecks() throws Exception {
		final int[][] flags = (int[][]) phone.get("cellFlags");
		final int[][] answers = (int[][]) phone.get("answers");
		phone.set("mode", 0);
		// rowMask and the flags are cleared so that what earlier tests left behind does not count
		// toward a full board.
		phone.set("rowMask", new int[10]);
		for (final int[] column : flags) {
			Arrays.fill(column, 0);
		}
		phone.set("transposed", 0);
		at(9, 0);
		flags[9][0] = 1;
		// Flag 1 is committed as 7, and moving on from column 9 wraps row-first to 0,1.
		phone.call("advanceCell");
		assertEquals(7, flags[9][0]);
		assertCursor(0, 1);
		at(9, 9);
		flags[9][9] = 0x8000;
		// A minus bit with no digits commits to 0, and moving on from 9,9 wraps to 0,0.
		phone.call("advanceCell");
		assertEquals(0, flags[9][9]);
		assertCursor(0, 0);
		phone.set("transposed", 1);
		at(0, 9);
		// Transposed, the cursor runs down columns: from 0,9 it moves to 1,0.
		phone.call("advanceCell");
		assertCursor(1, 0);

		phone.set("mode", 3);
		phone.set("operation", 0);
		at(2, 2);
		answers[2][2] = phone.answer(2, 2) + 1;
		flags[2][2] = 3;
		// In survival, a wrong committed cell sets subState to 100 and leaves the cursor where it
		// was.
		phone.call("advanceCell");
		assertEquals(100, phone.num("subState"));
		assertCursor(2, 2);

		phone.set("mode", 0);
		final int[] full = new int[10];
		// 1023 has all ten bits set, so every row is full and advanceCell reports a full board
		// with 99.
		Arrays.fill(full, 1023);
		phone.set("rowMask", full);
		phone.call("advanceCell");
		assertEquals(99, phone.num("subState"));
	}

	private static void at(final int col, final int row) throws Exception {
		phone.set("cursorCol", col);
		phone.set("cursorRow", row);
	}

	private static void assertCursor(final int col, final int row) throws Exception {
		assertEquals(col + "," + row, phone.num("cursorCol") + "," + phone.num("cursorRow"));
	}

	/** AnimationData: the shipped logo parses, truncated data gives null, and a pose draws where asked. */
	@Test
	public void animationDataParsesOrGivesNull() throws Exception {
		final Class<?> type = gameClass("unnamed.AnimationData");
		final Method readFrom = type.getDeclaredMethod("readFrom", java.io.InputStream.class, String[].class);
		readFrom.setAccessible(true);
		final byte[] data = Files.readAllBytes(Paths.get("src/main/resources/action/logo.a"));
		final String[] images = {"bg", "logo3", "logo2", "logo5"};
		final Object good = readFrom.invoke(null, new ByteArrayInputStream(data), images);
		assertNotNull(good);
		final Object[] sequences = (Object[]) type.getField("sequences").get(good);
		// Sequence 0 of the logo holds 15 entries.
		assertEquals(15, sequences[0].getClass().getField("count").get(sequences[0]));
		// Cutting the last three bytes makes readFrom return null instead of throwing.
		assertNull(readFrom.invoke(null, new ByteArrayInputStream(Arrays.copyOf(data, data.length - 3)), images));
		// draw places each part at its offset from the point asked for: pose 0's first part at 0,30.
		final Field sheets = type.getDeclaredField("images");
		sheets.setAccessible(true);
		final Image dot = Image.createRGBImage(new int[] {0xFFFF0000}, 1, 1, true);
		// Every sheet becomes one red pixel, so any part that is drawn shows up red.
		sheets.set(good, new Image[] {dot, dot, dot, dot});
		final Image target = Image.createImage(240, 320);
		// Pose 0 is drawn at 10,20, so its first part, offset by 0,30, lands at 10,50.
		type.getMethod("draw", Graphics.class, int.class, int.class, int.class).invoke(good, target.getGraphics(), 0, 10, 20);
		final int[] rgb = new int[1];
		target.getRGB(rgb, 0, 1, 10, 50, 1, 1);
		assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
	}

	/** ImageUtil.drawTransformed puts each flip and turn of a part where it belongs. */
	@Test
	public void drawTransformedPlacesEachTransform() throws Exception {
		final Method draw = gameClass("unnamed.ImageUtil").getMethod("drawTransformed", Graphics.class,
				Image.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
		// The part is 3 by 2 pixels, taken from 1,1 on a 4 by 3 sheet.
		final int sheetWidth = 4, sheetHeight = 3, left = 1, top = 1, w = 3, h = 2;
		final int[] pixels = new int[sheetWidth * sheetHeight];
		for (int i = 0; i < pixels.length; i++) {
			// Each sheet pixel gets its own colour, (i + 1) * 0x100010, so every drawn pixel shows
			// which source pixel it came from.
			pixels[i] = 0xFF000000 | (i + 1) * 0x100010;
		}
		final Image sheet = Image.createRGBImage(pixels, sheetWidth, sheetHeight, true);
		for (final int trans : new int[] {0, 1, 2, 3, 5, 6}) {
			final Image target = Image.createImage(20, 20);
			draw.invoke(null, target.getGraphics(), sheet, left, top, w, h, trans, 5, 5);
			// Transforms 5 and 6 turn the part, which swaps its width and height on the target.
			final boolean turned = trans >= 4;
			for (int j = 0; j < (turned ? w : h); j++) {
				for (int i = 0; i < (turned ? h : w); i++) {
					final int x, y;
					// Maps target pixel i,j back to part pixel x,y; for example, under transform
					// 2, i = 0 reads x = w - 1 = 2, the mirrored column.
					switch (trans) {
					case 1: x = i; y = h - 1 - j; break;
					case 2: x = w - 1 - i; y = j; break;
					case 3: x = w - 1 - i; y = h - 1 - j; break;
					case 5: x = j; y = h - 1 - i; break;
					case 6: x = w - 1 - j; y = i; break;
					default: x = i; y = j; break;
					}
					final int[] rgb = new int[1];
					target.getRGB(rgb, 0, 1, 5 + i, 5 + j, 1, 1);
					assertEquals("transform " + trans + " at " + i + "," + j,
							pixels[(top + y) * sheetWidth + left + x] & 0xFFFFFF, rgb[0] & 0xFFFFFF);
				}
			}
			final int[] outside = new int[1];
			// A mutable MIDP image starts white, so the pixel just past the drawn part must still
			// be white.
			target.getRGB(outside, 0, 1, 5 + (turned ? h : w), 5, 1, 1);
			assertFalse("transform " + trans + " drew outside its part", (outside[0] & 0xFFFFFF) != 0xFFFFFF);
		}
	}

	private static Class<?> gameClass(final String name) throws Exception {
		// The game's classes come from the canvas's class loader, the one the running game uses.
		return phone.canvas.getClass().getClassLoader().loadClass(name);
	}
}
