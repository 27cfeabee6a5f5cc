/*
 * Pushes the game to level ten with "+1" presses and checks its bonus round. The 15-second clock
 * does not run until the first pick. Clearing the grid pays the time left at about 200 points a
 * second. A clock run down to zero ends the level with the score unchanged and every column
 * emptied.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BonusRoundTest {
	ColoursClient c;

	@After
	public void stop() {
		Play.stop(c);
	}

	void toLevelTen() throws Exception {
		c = Play.start();
		while (c.gameNumber < 10)
			Play.button(c, 1);
		assertTrue(c.bonusGame);
		assertEquals(15, c.gameTimer, 0);
	}

	@Test
	public void clockStartsAtTheFirstPointAndTimeLeftPays() throws Exception {
		toLevelTen();
		Thread.sleep(200);
		assertEquals(15, c.gameTimer, 0);

		Play.pick(c, 0);
		Play.waitFor(() -> c.gameTimer < 14.9);
		int last = c.colourColumns - 1;
		// Picks every block except the top one of the last column, so the single pick after the
		// loop clears the grid.
		for (int col = 0; col < c.colourColumns; col++) {
			while (Play.lowest(c, col) >= 0
					&& (col < last || Play.lowest(c, col) < c.colourRowsTotal - 1))
				Play.pick(c, col);
		}
		double left = c.gameTimer;
		Play.pick(c, last);
		// the picks alone are summed in roundScore
		int paid = c.score - c.roundScore;
		assertTrue(paid <= left * 200);
		// The clock keeps running after left is read, so the pay is at most left times 200; half a
		// second of slack covers the final pick.
		assertTrue(paid >= (left - 0.5) * 200);
		Play.waitFor(() -> c.tableStatus > 0);
	}

	@Test
	public void endOfTheClockClosesTheLevel() throws Exception {
		toLevelTen();
		Play.pick(c, 0);
		int score = c.score;
		c.gameTimer = 0.2;
		Play.waitFor(() -> c.betweenLevels);
		assertEquals(0, c.gameTimer, 0);
		assertEquals(score, c.score);
		for (int col = 0; col < c.colourColumns; col++)
			assertEquals(-1, Play.lowest(c, col));
		Play.waitFor(() -> c.tableStatus > 0);
	}
}
