/*
 * Checks the three buttons under the grid. "+1" and "+10" advance the level only while it has no
 * pick. Restart needs two presses in a row: the first arms restartOn, and the second zeroes score
 * and totalScore and returns to level one. A pick between the presses disarms it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ButtonsTest {
	ColoursClient c;

	@After
	public void stop() {
		Play.stop(c);
	}

	@Test
	public void plusOneAndPlusTenSkipLevelsOnlyBeforeTheFirstPoint()
			throws Exception {
		c = Play.start();
		Play.button(c, 1);
		assertEquals(2, c.gameNumber);
		Play.button(c, 2);
		assertEquals(12, c.gameNumber);

		Play.pick(c, 0);
		Play.button(c, 1);
		Play.button(c, 2);
		assertEquals(12, c.gameNumber);
	}

	@Test
	public void restartTakesTwoPressesAndTakesThePointsBack() throws Exception {
		c = Play.start();
		Play.pick(c, 0);
		Play.pick(c, 1);
		int score = c.score;
		assertTrue(score > 0);

		Play.button(c, 0);
		assertTrue(c.restartOn);
		assertEquals(score, c.score);
		Play.button(c, 0);
		assertEquals(0, c.score);
		assertEquals(0, c.totalScore);
		assertEquals(1, c.gameNumber);
		assertEquals(0, c.blockStatus[0][0], 0);

		// any other press disarms it
		Play.pick(c, 0);
		Play.button(c, 0);
		Play.pick(c, 1);
		assertTrue(!c.restartOn);
	}
}
