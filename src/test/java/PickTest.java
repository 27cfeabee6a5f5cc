/*
 * Clicks the grid to check picking. Only the lowest unpicked block of a column answers clicks and
 * hover. On level one, a pick scores its category's slot value and moves that category to the
 * front of stackPos. On level two, seven rows share a six-row window, and a pick scrolls the
 * column by one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PickTest {
	ColoursClient c;

	@After
	public void stop() {
		Play.stop(c);
	}

	@Test
	public void lowestBlockScoresItsSlotAndMovesItsCategoryToTheFront()
			throws Exception {
		c = Play.start();
		int col = Play.exposed(c, 2, false);
		assertArrayEquals(new int[] { 0, 1, 2 }, c.stackPos);

		// a block that is not the lowest of its column does nothing
		Play.press(c, Play.x(c, col), Play.y(c, 2));
		assertEquals(0, c.score);
		assertEquals(0, c.blockStatus[col][0], 0);

		Play.move(c, Play.x(c, col), Play.y(c, 2));
		assertEquals(-1, c.selectedCol);
		Play.move(c, Play.x(c, col), Play.y(c, 0));
		assertEquals(col, c.selectedCol);

		Play.pick(c, col);
		assertEquals(5, c.score);
		assertEquals(5, c.totalScore);
		// stackPos gives each category's slot: category 2 leaves slot 2, worth 5, for slot 0, and
		// the other two move back one.
		assertArrayEquals(new int[] { 1, 2, 0 }, c.stackPos);
		assertTrue(c.blockStatus[col][0] > 0);
	}

	@Test
	public void columnScrollsWhileHiddenRowsRemain() throws Exception {
		c = Play.start();
		Play.button(c, 1);
		assertEquals(2, c.gameNumber);
		assertEquals(7, c.colourRowsTotal);

		Play.pick(c, 0);
		Play.waitFor(() -> c.columnOffsets[0] == 1 && c.columnMove[0] == 0);
		// the next block now stands in the top window row
		Play.press(c, Play.x(c, 0), Play.y(c, 0));
		assertTrue(c.blockStatus[0][1] > 0);
		assertEquals(0, c.blockStatus[0][2], 0);
	}
}
