/*
 * Plays the three challenge modes through Phone, from the main menu's challenge row to the records
 * page. Each test checks the mode and starting clock on the grid, answers cells from
 * computeAnswer, and then reads the ranking table that the run landed in.
 */
package keisannou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ChallengeTest {
	/** 1:20 counting down; at time-up the right cells enter ranking table 0. */
	@Test
	public void timeLimitRanksTheRightCells() throws Exception {
		final Phone phone = Phone.toMenu(false);
		phone.play(2, 0);
		assertEquals(1, phone.num("mode"));
		final int start = phone.num("timeLeft");
		// The clock is in milliseconds: 1:20 is 80000, and the upper bound 80999 allows for the
		// part of a second shown with it.
		assertTrue(start <= 80999 && start > 70000);
		phone.type(phone.answer(0, 0));
		// This answer is one too high, so only one cell is right at time-up, which is the 1 ranked
		// below.
		phone.type(phone.answer(1, 0) + 1);
		assertTrue(phone.num("timeLeft") < start);
		// 300 ms left makes time-up come within a few ticks.
		phone.set("timeLeft", 300);
		phone.waitFor("screen", 5);
		phone.reveal();
		phone.waitFor("screen", 9);
		assertEquals(5, phone.num("subState"));
		assertEquals(0, phone.num("rankIndex"));
		assertEquals(1, ((int[][]) phone.get("highScores"))[0][0]);
		assertEquals(1, Phone.saved()[76]);
	}

	/** Four boards, one per operation, and their sum in ranking table 1. */
	@Test
	public void ultimateMixedSumsFourBoards() throws Exception {
		final Phone phone = Phone.toMenu(false);
		phone.play(2, 1);
		final Set<Integer> operations = new HashSet<Integer>();
		for (int round = 0; round < 4; round++) {
			phone.waitFor("screen", 4);
			assertEquals(2, phone.num("mode"));
			// Each mixed round has its own clock of more than 230000 ms.
			assertTrue(phone.num("timeLeft") > 230000);
			operations.add(phone.num("operation"));
			phone.finishBoard();
			phone.press(Phone.FIRE);
			phone.reveal();
		}
		assertEquals(4, operations.size());
		phone.waitFor("screen", 9);
		assertEquals(6, phone.num("subState"));
		// Four full boards of 100 right cells each add up to 400.
		assertEquals(400, ((int[][]) phone.get("highScores"))[1][0]);
	}

	/** A locked cursor, a stage for each full board, and a wrong cell ends the run. */
	@Test
	public void survivalCountsStagesUntilAWrongCell() throws Exception {
		final Phone phone = Phone.toMenu(false);
		phone.play(2, 2);
		assertEquals(3, phone.num("mode"));
		assertTrue(phone.num("timeLeft") > 410000);
		phone.press(Phone.RIGHT);
		// Survival locks the cursor, so RIGHT leaves it at column 0.
		assertEquals(0, phone.num("cursorCol"));
		phone.finishBoard();
		assertEquals(1, phone.num("survivalStage"));
		phone.waitFor("screen", 3);
		// Between stages the game passes through screen 3 before it returns to the grid.
		phone.waitFor("screen", 4);
		phone.type(phone.answer(0, 0) + 1);
		phone.waitFor("screen", 6);
		phone.waitFor("screen", 9);
		assertEquals(8, phone.num("subState"));
		assertEquals(1, ((int[][]) phone.get("highScores"))[2][0]);
	}
}
