/*
 * Checks the bonus tile on level three. Picking a block marked in colourBonus sets curBonus and
 * doubles the top category score from 100 to 200. The solver's par runs leave that state alone. A
 * further pick of the same category still pays 200, and a pick of any other category resets
 * curBonus to 0 and the top score to 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BonusTest {
	ColoursClient c;

	@After
	public void stop() {
		Play.stop(c);
	}

	@Test
	public void bonusTileMultipliesTheTopSlotUntilAnotherCategoryIsPicked()
			throws Exception {
		c = Play.start();
		Play.button(c, 1);
		Play.button(c, 1);
		assertEquals(3, c.gameNumber);

		int col = 0;
		// Assumes level three holds at least one bonus tile; picks down that column until its
		// lowest block is the bonus one.
		while (col < c.colourColumns && !hasBonus(col))
			col++;
		while (c.colourBonus[col][Play.lowest(c, col)] == 0)
			Play.pick(c, col);
		int category = c.colourAnswers[col][Play.lowest(c, col)];
		int slot = c.stackPos[category];
		int score = c.score;
		Play.pick(c, col);
		assertEquals(1, c.curBonus);
		assertEquals(200, c.catScores[0]);
		// the solver's par runs leave the live multiplier alone
		c.setPars();
		c.solveThread.join();
		assertEquals(1, c.curBonus);
		// Slot 0 pays the doubled 200, while another slot pays the value from defaultScores row 3.
		assertEquals(slot == 0 ? 200 : c.defaultScores[3][slot], c.score
				- score);

		// the same category, now on top, keeps paying double
		int same = Play.exposed(c, category, false);
		assertTrue(same >= 0);
		score = c.score;
		Play.pick(c, same);
		assertEquals(200, c.score - score);

		int other = Play.exposedOther(c, category);
		assertTrue(other >= 0);
		Play.pick(c, other);
		assertEquals(0, c.curBonus);
		assertEquals(100, c.catScores[0]);
	}

	boolean hasBonus(int col) {
		for (int row = 0; row < c.colourRowsTotal; row++) {
			if (c.colourBonus[col][row] > 0)
				return true;
		}
		return false;
	}
}
