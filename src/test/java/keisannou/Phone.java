package keisannou;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts client.Keisannou in MicroEmulator headless, in this JVM, and plays it as a user does:
 * keys go to the canvas, and what the game did is read from its fields. The game's classes live
 * in MicroEmulator's own class loader, so they are reached by reflection.
 */
final class Phone {
	/**
	 * Negative codes are the emulator's soft, arrow and fire keys; 42 and 35 are '*' and '#' in
	 * ASCII.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
			FIRE = -5, STAR = 42, POUND = 35;

	final Object midlet;
	final Object canvas;

	private Phone(final Object midlet) throws Exception {
		this.midlet = midlet;
		this.canvas = midlet.getClass().getField("maincanvas").get(null);
	}

	/** Starts the MIDlet; with keep, the record store lives in files under user.home. */
	static Phone start(final boolean keep) throws Exception {
		// A 240 × 320 screen; "--rms file" keeps the record store in files under user.home so it
		// outlives a restart.
		Headless.main(keep ? new String[] {"--rms", "file", "--resizableDevice", "240", "320",
				"client.Keisannou"} : new String[] {"--resizableDevice", "240", "320",
				"client.Keisannou"});
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	static Phone toMenu(final boolean soundOn) throws Exception {
		return toMenu(soundOn, false);
	}

	/** Starts the MIDlet, answers the sound question and waits for the main menu. */
	static Phone toMenu(final boolean soundOn, final boolean keep) throws Exception {
		final Phone phone = start(keep);
		// The sound question comes only after the intro.
		phone.waitFor("introDone", true);
		// Left soft answers the question with sound on, right soft with sound off.
		phone.press(soundOn ? LEFT_SOFT : RIGHT_SOFT);
		phone.waitFor("screen", 2);
		return phone;
	}

	Object get(final String name) throws Exception {
		return field(name).get(canvas);
	}

	int num(final String name) throws Exception {
		// Through Number, byte, short and int fields all read the same.
		return ((Number) get(name)).intValue();
	}

	void set(final String name, final Object value) throws Exception {
		field(name).set(canvas, value);
	}

	Object call(final String name, final Object... args) throws Exception {
		// Takes the first declared method with that name and argument count; arguments are boxed
		// and unboxed by invoke.
		for (final Method m : canvas.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Field field(final String name) throws Exception {
		final Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Presses a key, holds it past one tick and releases it. */
	void press(final int keyCode) throws Exception {
		// Held across a tick so the game's once-per-tick read sees the key down.
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
		ticks(1);
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
		ticks(1);
	}

	void press(final int keyCode, final int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** Waits for n ticks of the game loop. */
	void ticks(final int n) throws Exception {
		final int start = num("frameCounter");
		// The byte difference stays right when the counter wraps: from 126 to -127 is (byte) -253
		// = 3 ticks. Gives up after about a second per tick.
		for (int i = 0; i < 100 * n && (byte) (num("frameCounter") - start) < n; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(10);
	}

	void waitFor(final String name, final Object value) throws Exception {
		// Compared as strings so an Integer, a Byte or a Boolean matches the value given; about 15
		// seconds at most.
		for (int i = 0; i < 1500 && !String.valueOf(get(name)).equals(String.valueOf(value)); i++) {
			Thread.sleep(10);
		}
		assertTrue(name + " never became " + value + ", is " + get(name),
				String.valueOf(get(name)).equals(String.valueOf(value)));
	}

	/**
	 * From the main menu: row 1 (basic) or 2 (challenge), then the given rows of the next menus,
	 * through the rules page and the ready/go count to the grid.
	 */
	void play(final int menuRow, final int... rows) throws Exception {
		while (num("cursorRow") != menuRow) {
			press(DOWN);
		}
		press(FIRE);
		for (final int row : rows) {
			// Each next menu opens on row 0, so row r takes r downs.
			press(DOWN, row);
			press(FIRE);
		}
		toGrid();
	}

	/** From the rules page, through the ready/go count to the grid. */
	void toGrid() throws Exception {
		waitFor("screen", 12);
		press(FIRE);
		waitFor("screen", 4);
	}

	int answer(final int x, final int y) throws Exception {
		// A negative result means the cell's answer carries the minus sign.
		return ((Integer) call("computeAnswer", x, y)).intValue();
	}

	/** Types the value into the cursor cell as a player does: minus first, then the digits. */
	void type(final int value) throws Exception {
		if (value < 0) {
			press(STAR);
		}
		final String digits = String.valueOf(Math.abs(value));
		for (int i = 0; i < digits.length(); i++) {
			// 48 + d is the ASCII key code of digit d.
			press(48 + digits.charAt(i) - '0');
		}
		if (digits.length() == 1) {
			// One digit does not move on by itself; # commits it under the default key option.
			press(POUND);
		}
	}

	/** Commits the right answer into every cell but the last `leave` ones, row by row. */
	void fill(final int leave) throws Exception {
		final int[][] answers = (int[][]) get("answers");
		final int[][] flags = (int[][]) get("cellFlags");
		final int[] rowMask = (int[]) get("rowMask");
		// Cell n is column n % 10 and row n / 10; answers are kept as absolute values with the
		// minus in the flag.
		for (int cell = 0; cell < 100 - leave; cell++) {
			final int x = cell % 10, y = cell / 10, value = answer(x, y);
			answers[x][y] = Math.abs(value);
			flags[x][y] = value < 0 ? 0x8007 : 7;
			// Bit x of rowMask[y] marks the cell committed; 1023 in all ten rows is a full board.
			rowMask[y] |= 1 << x;
		}
	}

	/** Fills the board right and types the last cell, which completes it. */
	void finishBoard() throws Exception {
		// Leaves only cell 9,9, so typing it completes the board.
		fill(1);
		set("cursorCol", 9);
		set("cursorRow", 9);
		type(answer(9, 9));
	}

	/** Through the answer reveal of a finished board (screen 7) to its end. */
	void reveal() throws Exception {
		waitFor("screen", 7);
		// 101 lasts while the reveal runs; a key press during it would be lost.
		while (num("subState") == 101) {
			Thread.sleep(10);
		}
		press(FIRE);
		waitFor("subState", 100);
		press(FIRE);
	}

	/** Record 1 of the record store "SAVE". */
	static byte[] saved() throws Exception {
		// Opening with false throws when no "SAVE" exists yet.
		final RecordStore store = RecordStore.openRecordStore("SAVE", false);
		final byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** The MIDlet ended through notifyDestroyed. */
	boolean ended() throws Exception {
		// notifyDestroyed clears the static instance.
		return midlet.getClass().getField("instance").get(null) == null;
	}
}
