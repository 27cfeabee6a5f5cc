/*
 * Checks the end of a level. tableStatus 2 waits for a typed name, which grid clicks leave alone.
 * Status 4 means the table holds the name and the formatted score, and 5 follows an empty name. A
 * grid click at status 4 opens the next level, moving score into totalScore. A later level sends
 * the known name without asking. A local HTTP server checks that TableReader fetches a table again
 * when it is asked for mid-fetch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LevelEndTest {
	@Test
	public void tableAsksForANameSendsItAndTheNextLevelFollows()
			throws Exception {
		ColoursClient c = Play.start();
		try {
			Play.playLevel(c);
			Play.waitFor(() -> c.tableStatus == 2);
			assertNull(c.tableNames[0][0]);
			// grid clicks wait while the name is typed
			Play.press(c, Play.x(c, 0), Play.y(c, 0));
			assertEquals(2, c.tableStatus);

			int score = c.score;
			Play.type(c, "Ann B.!\n");
			Play.waitFor(() -> c.tableStatus == 4);
			assertEquals("Ann B.!", c.tableNames[0][0]);
			assertEquals(c.myFormatter.format(score), c.tableNames[0][1]);

			// At status 4 this click opens level two, with score reset and its points carried into
			// totalScore.
			Play.press(c, Play.x(c, 0), Play.y(c, 0));
			assertEquals(2, c.gameNumber);
			assertEquals(0, c.score);
			assertEquals(score, c.totalScore);
			assertEquals(0, c.blockStatus[0][0], 0);

			// the known name is sent at once
			Play.playLevel(c);
			Play.waitFor(() -> c.tableStatus == 4);
			assertEquals("Ann B.!", c.tableNames[0][0]);
			assertEquals(c.myFormatter.format(c.score), c.tableNames[0][1]);
		} finally {
			Play.stop(c);
		}
	}

	@Test
	public void aTableAskedForDuringAFetchIsFetchedAgain() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), 0), 0);
		// asked counts requests reaching the handler, and answer holds each reply back, so the
		// second getTable arrives while the first fetch is still open.
		Semaphore asked = new Semaphore(0), answer = new Semaphore(0);
		server.createContext("/php-bin/getLeader.php", ex -> {
			asked.release();
			answer.acquireUninterruptibly();
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			TableReader reader = new TableReader("http://localhost:"
					+ server.getAddress().getPort() + "/");
			reader.getTable("9", 1, 0);
			assertTrue(asked.tryAcquire(5, TimeUnit.SECONDS));
			// after a sent name the same table is asked for while the last fetch is answered
			reader.getTable("9", 1, 0);
			// Two permits free both the held request and the refetch expected after it, whose
			// arrival tryAcquire then waits for.
			answer.release(2);
			assertTrue(asked.tryAcquire(5, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void nameEntryRules() throws Exception {
		ColoursClient c = new ColoursClient();
		c.tableStatus = 2;
		for (char ch : "Abcdefghijklmnopqrst#".toCharArray())
			c.keyTyped(key(c, ch));
		assertEquals("Abcdefghijklmn", c.textIn);
		c.keyTyped(key(c, '\b'));
		assertEquals("Abcdefghijklm", c.textIn);

		// Enter on an empty name skips the entry
		c.textIn = "";
		c.keyTyped(key(c, '\n'));
		assertEquals(5, c.tableStatus);
		// Once entry is skipped, typed keys no longer reach textIn.
		c.keyTyped(key(c, 'x'));
		assertEquals("", c.textIn);
	}

	KeyEvent key(ColoursClient c, char ch) {
		return new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0,
				KeyEvent.VK_UNDEFINED, ch);
	}
}
