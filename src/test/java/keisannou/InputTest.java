/*
 * Checks key reading and grid movement by calling the canvas's key methods directly and reading
 * the keys object, the cell arrays and the clock. The first test times taps and held keys against
 * the game's ticks. The second test walks the basic grid's cursor across its wrap points.
 */
package keisannou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class InputTest {
	/** processInput: a short tap is seen, a held key waits before it repeats, two digits at most. */
	@Test
	public void keysAreReadOncePerTick() throws Exception {
		final Phone phone = Phone.toMenu(false);
		final Object canvas = phone.canvas;
		// The key is pressed and released before any tick, yet the tap still moves the menu cursor
		// one row, from 1 to 2.
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Phone.DOWN);
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, Phone.DOWN);
		phone.ticks(2);
		assertEquals(2, phone.num("cursorRow"));
		// Held over four ticks, the key moves the cursor only once; the five ticks after that show
		// it repeating.
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Phone.DOWN);
		phone.ticks(4);
		assertEquals(3, phone.num("cursorRow"));
		phone.ticks(5);
		assertTrue(phone.num("cursorRow") > 4);
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, Phone.DOWN);
		final Object keys = phone.get("keys");
		final Field count = keys.getClass().getField("digitCount");
		final Field digits = keys.getClass().getField("digits");
		count.setAccessible(true);
		digits.setAccessible(true);
		// digitCount is cleared so that the three digits start an empty entry; the third one is
		// dropped, which leaves 1 and 3.
		count.set(keys, 0);
		phone.press('1');
		phone.press('3');
		phone.press('7');
		assertEquals(2, count.get(keys));
		assertArrayEquals(new int[] {1, 3}, (int[]) digits.get(keys));
	}

	/** moveCursor wraps, commits the cell it leaves and marks the board full past the last cell. */
	@Test
	public void gridCursorAndClock() throws Exception {
		final Phone phone = Phone.toMenu(false);
		phone.play(1, 0, 0);
		phone.press(Phone.STAR);
		phone.press('3');
		// The star key set the minus bit 0x8000, so leaving the cell commits it as 0x8007 with 3.
		// Moving left from 0,0 wraps to 9,9.
		phone.press(Phone.LEFT);
		final int[][] flags = (int[][]) phone.get("cellFlags");
		assertEquals(0x8007, flags[0][0]);
		assertEquals(3, ((int[][]) phone.get("answers"))[0][0]);
		assertEquals("9,9", phone.num("cursorCol") + "," + phone.num("cursorRow"));
		phone.press(Phone.RIGHT);
		assertEquals("0,0", phone.num("cursorCol") + "," + phone.num("cursorRow"));
		phone.press(Phone.RIGHT_SOFT);
		// After the right soft key, the cell at 0,0 holds no flags.
		assertEquals(0, flags[0][0]);
		phone.press(Phone.UP);
		assertEquals("9,9", phone.num("cursorCol") + "," + phone.num("cursorRow"));
		phone.press(Phone.DOWN);
		// Moving down from the last cell, 9,9, sets subState to 99.
		assertEquals(99, phone.num("subState"));

		// The basic clock counts up and stops at 99:59.
		final int time = phone.num("timeLeft");
		phone.ticks(2);
		assertTrue(phone.num("timeLeft") > time);
		// Two ticks from 5998950 would pass 5999000, which is 99:59 in milliseconds, so the clock
		// is held there.
		phone.set("timeLeft", 5998950);
		phone.ticks(2);
		assertEquals(5999000, phone.num("timeLeft"));
	}
}
