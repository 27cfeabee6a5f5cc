import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as its own main does, with the server stand-in from stubs/, and plays it through
 * the game's own mouse and key listeners.
 */
public class Play {
	static int port;

	static synchronized void server() throws Exception {
		if (port == 0) {
			port = GameServer.start(0).getAddress().getPort();
			System.setProperty("colours.server", "http://localhost:" + port + "/");
		}
	}

	static ColoursClient start() throws Exception {
		return start(new ColoursClient());
	}

	static ColoursClient start(ColoursClient c) throws Exception {
		server();
		c.mainSetup(960, 700);
		waitFor(() -> c.status == 1 && c.totalTime > 0);
		return c;
	}

	static void stop(ColoursClient c) {
		c.stop();
		c.frame.dispose();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Presses the mouse and waits for the game loop to act on it. */
	static void press(ColoursClient c, int x, int y) throws Exception {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System
				.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
		waitFor(() -> !c.justClicked);
		double time = c.totalTime;
		waitFor(() -> c.totalTime > time && c.status == 1);
	}

	static void move(ColoursClient c, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System
				.currentTimeMillis(), 0, x, y, 0, false));
	}

	static void type(ColoursClient c, String text) {
		for (char ch : text.toCharArray()) {
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System
					.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
		}
	}

	static int x(ColoursClient c, int col) {
		return c.gridGapX * col / c.colourColumns + c.colourWidth * col
				+ c.gridX + c.colourWidth / 2;
	}

	/** y of the middle of window row j */
	static int y(ColoursClient c, int j) {
		return c.gridGapY * j / c.colourRows + c.colourHeight * j + c.gridX
				+ c.colourHeight / 2;
	}

	/** the lowest unpicked row of a column, or -1 */
	static int lowest(ColoursClient c, int col) {
		for (int row = 0; row < c.colourRowsTotal; row++) {
			if (c.blockStatus[col][row] == 0)
				return row;
		}
		return -1;
	}

	/** Clicks the lowest unpicked block of a column once the column has stopped scrolling. */
	static void pick(ColoursClient c, int col) throws Exception {
		waitFor(() -> c.columnMove[col] == 0);
		double time = c.totalTime;
		waitFor(() -> c.totalTime > time);
		press(c, x(c, col), y(c, lowest(c, col) - c.columnOffsets[col]));
	}

	/** the column whose lowest block is of this category, or -1 */
	static int exposed(ColoursClient c, int category, boolean bonus) {
		for (int col = 0; col < c.colourColumns; col++) {
			int row = lowest(c, col);
			if (row >= 0 && c.colourAnswers[col][row] == category
					&& (c.colourBonus[col][row] > 0) == bonus)
				return col;
		}
		return -1;
	}

	/** the column whose lowest block is a plain one of another of the three categories, or -1 */
	static int exposedOther(ColoursClient c, int category) {
		int col = exposed(c, (category + 1) % 3, false);
		if (col < 0)
			col = exposed(c, (category + 2) % 3, false);
		return col;
	}

	static void playLevel(ColoursClient c) throws Exception {
		for (int col = 0; col < c.colourColumns; col++) {
			while (lowest(c, col) >= 0)
				pick(c, col);
		}
	}

	/** presses one of the three buttons under the grid: 0 restart, 1 "+1", 2 "+10" */
	static void button(ColoursClient c, int which) throws Exception {
		press(c, c.buttonSize * which + c.buttonSize / 2, c.buttonY
				+ c.buttonSize / 2);
	}
}
