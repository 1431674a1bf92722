package keisannou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	/** Title, sound question, logo, loading bar, then a main menu that takes keys. */
	@Test
	public void startsIntoMainMenu() throws Exception {
		final Phone phone = Phone.start(false);
		assertEquals(18, phone.num("screen"));
		assertNotNull(phone.get("logoAnim"));
		phone.waitFor("introDone", true);
		// The left soft key answers yes to the sound question, since soundOn is asserted true.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(true, phone.get("soundOn"));
		phone.waitFor("screen", 1);
		phone.waitFor("screen", 2);
		assertNotNull(phone.get("mediumDigits"));
		// No round was chosen yet, so row 0 is skipped: the cursor starts on row 1 and wraps.
		assertEquals(1, phone.num("cursorRow"));
		phone.press(Phone.DOWN);
		assertEquals(2, phone.num("cursorRow"));
		// Up twice from row 2 goes to row 1, then wraps past skipped row 0 to row 8.
		phone.press(Phone.UP, 2);
		assertEquals(8, phone.num("cursorRow"));
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.num("cursorRow"));
	}
}
