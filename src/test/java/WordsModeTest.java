/*
 * Plays in words mode, setting setColours to 0 before start. It captures System.out so the log
 * lines printed by GameServer, which runs in the same JVM, can be awaited. Each block's word must
 * come from gameConnect's answers under its category. After the first level's table, the same
 * level follows with colours off and pin 999's categories. Page lets a page URL's query supply
 * nameEntry and textPin.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WordsModeTest {
	/**
	 * Kept to be restored after each test, since setOut replaces the stream for the whole JVM.
	 */
	PrintStream out = System.out;
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	ColoursClient c = new ColoursClient();

	@Before
	public void wordsMode() {
		System.setOut(new PrintStream(log, true));
		c.setColours = 0;
	}

	@After
	public void stop() {
		System.setOut(out);
		Play.stop(c);
	}

	@Test
	public void wordsComeFromTheServerAndTheLogGoesBack() throws Exception {
		Play.start(c);
		assertArrayEquals(new String[] { "Fruit", "Animal", "Colour" },
				c.categoryText);
		assertEquals("Well sorted!", c.endMessage);
		assertEquals("Not this time", c.endMessageLost);
		for (int col = 0; col < c.colourColumns; col++) {
			for (int row = 0; row < c.colourRowsTotal; row++) {
				String word = c.answers[col][row];
				int category = c.colourAnswers[col][row];
				// The block's word must appear in some answer row at its category's index.
				assertTrue(word, Arrays.stream(c.gameConnect.answers)
						.anyMatch(a -> a[category].equals(word)));
			}
		}
		// The log line joins the pin, logger.id and the player's name, which is empty until one is
		// typed.
		Play.waitFor(() -> log.toString().contains(
				"log 9: " + c.logger.id + "$: COLOURS START!"));

		// the same level follows with colours off and the words of pin 999
		Play.playLevel(c);
		Play.waitFor(() -> c.tableStatus == 2);
		Play.type(c, "Zed\n");
		Play.waitFor(() -> c.tableStatus == 4);
		assertEquals("Zed", c.tableNames[0][0]);
		Play.press(c, Play.x(c, 0), Play.y(c, 0));
		assertEquals(1, c.gameNumber);
		assertFalse(c.coloursOn);
		assertArrayEquals(new String[] { "Sea", "Sky", "Land" },
				c.categoryText);
		Play.waitFor(() -> log.toString().contains(
				"log 999: " + c.logger.id + "$Zed: COLOURS START!"));
	}

	@Test
	public void pageGivesThePlayerNameAndPin() throws Exception {
		c.setStub(new Page(new URL("http://"
				+ InetAddress.getLocalHost().getHostName()
				+ "/colours.html?name=Ann&pin=999")));
		Play.start(c);
		assertEquals("Ann", c.nameEntry);
		assertEquals("999", c.textPin);
		assertFalse(c.enterName);
		assertArrayEquals(new String[] { "Sea", "Sky", "Land" },
				c.categoryText);
		Play.waitFor(() -> log.toString().contains(
				"log 999: " + c.logger.id + "$Ann: COLOURS START!"));
	}

	/** what the web page hands an applet */
	static class Page implements AppletStub {
		URL url;

		Page(URL url) {
			this.url = url;
		}

		public boolean isActive() {
			return true;
		}

		public URL getDocumentBase() {
			return url;
		}

		public URL getCodeBase() {
			return url;
		}

		/**
		 * Gives null for every parameter, so the name and pin in the page test can only come from
		 * the document URL.
		 */
		public String getParameter(String name) {
			return null;
		}

		public AppletContext getAppletContext() {
			return null;
		}

		public void appletResize(int width, int height) {
		}
	}
}
