/*
 * Starts the game three ways. Through Play, it checks level one's grid size and category scores,
 * and that the solver's pars come out worst, then greedy, then best. Through JavaProcess.exec, it
 * finds the game's window among the open frames. As a separate java process on the test class
 * path, it sends Escape through Robot and expects exit code 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest {
	@Test
	public void windowOpensOnLevelOneAndTheSolverSetsThePars() throws Exception {
		ColoursClient c = Play.start();
		try {
			assertTrue(c.frame.isShowing());
			assertEquals(1, c.gameNumber);
			assertEquals(5, c.colourColumns);
			assertEquals(6, c.colourRows);
			assertEquals(6, c.colourRowsTotal);
			assertEquals(3, c.numCategories);
			assertArrayEquals(new int[] { 100, 20, 5 }, c.catScores);
			Play.waitFor(() -> c.bestScore > 0);
			assertTrue(c.worstScore <= c.greedyScore);
			assertTrue(c.greedyScore <= c.bestScore);
		} finally {
			Play.stop(c);
		}
	}

	@Test
	public void javaProcessRunsTheGame() throws Exception {
		Play.server();
		assertEquals(1, JavaProcess.exec(ColoursClient.class, ""));
		ColoursClient c = null;
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && f.getComponent(0) instanceof ColoursClient)
				c = (ColoursClient) f.getComponent(0);
		}
		assertTrue(c != null);
		Play.stop(c);
	}

	@Test
	public void escapeEndsTheProgram() throws Exception {
		Play.server();
		for (Frame f : Frame.getFrames())
			f.dispose();
		// Uses the java binary of the JVM that runs the tests.
		String java = System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java";
		Process game = new ProcessBuilder(java, "-Dcolours.server="
				+ System.getProperty("colours.server"), "-cp",
				System.getProperty("java.class.path"), "ColoursClient")
				.inheritIO().start();
		try {
			Robot robot = new Robot();
			robot.mouseMove(480, 350);
			// the key goes to the window once it is up
			for (int i = 0; i < 60 && game.isAlive(); i++) {
				robot.keyPress(KeyEvent.VK_ESCAPE);
				robot.keyRelease(KeyEvent.VK_ESCAPE);
				game.waitFor(500, TimeUnit.MILLISECONDS);
			}
			// waitFor returns false if the process is still running after a second, which turns
			// into -1 and fails the check.
			assertEquals(0, game.waitFor(1, TimeUnit.SECONDS) ? game.exitValue() : -1);
		} finally {
			game.destroyForcibly();
		}
	}
}
