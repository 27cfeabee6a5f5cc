import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HintsTest {
	@Test
	public void bestSequenceBlinksWhileThePicksFollowIt() throws Exception {
		ColoursClient c = Play.start();
		try {
			Play.waitFor(() -> c.greedyScore > 0);
			int next = c.bestGreedyMoves[0];
			int hinted = Play.exposed(c, next, false);
			int other = Play.exposedOther(c, next);
			assertTrue(hinted >= 0 && other >= 0);
			assertEquals(2, shades(c, hinted));
			assertEquals(1, shades(c, other));

			// one pick off the sequence turns the hints off
			Play.pick(c, other);
			assertTrue(c.levelMoves < 0);
			assertEquals(1, shades(c, hinted));
		} finally {
			Play.stop(c);
		}
	}

	/**
	 * how many colours the middle of a column's top block shows over a second, leaving out the
	 * few read while a frame was half drawn
	 */
	int shades(ColoursClient c, int col) throws Exception {
		Map<Integer, Integer> seen = new HashMap<>();
		for (int i = 0; i < 50; i++) {
			seen.merge(((BufferedImage) c.m_imgOffScr).getRGB(Play.x(c, col),
					Play.y(c, 0)), 1, Integer::sum);
			Thread.sleep(20);
		}
		seen.values().removeIf(n -> n < 8);
		return seen.size();
	}
}
