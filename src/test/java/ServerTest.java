/*
 * Checks Server.getName: an applet with no stub gives the colours.server setting, and one on a
 * localhost page gives that host's root.
 */
import static org.junit.Assert.assertEquals;

import java.applet.Applet;
import java.net.URL;

import org.junit.Test;

public class ServerTest {
	@Test
	public void settingGivesTheDefaultAndALocalhostPageGetsTheLocalServer()
			throws Exception {
		Play.server();
		Applet applet = new Applet();
		assertEquals(System.getProperty("colours.server"),
				Server.getName(applet));
		applet.setStub(new WordsModeTest.Page(new URL(
				"http://localhost/colours.html")));
		assertEquals("http://localhost/", Server.getName(applet));
	}
}
