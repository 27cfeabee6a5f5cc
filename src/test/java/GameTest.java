/*
 * Builds a Game from level data, dropping the first line before getData reads the rest, then
 * checks the fields it fills. With a 1.2 version line, a mode line follows, and mode 1 gives a
 * round size of two. With a 1.1 line, the mode is 0 and the round size is 5. With no version line,
 * the file opens with the count read into arity, and the mode and round size stay 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;

import org.junit.Test;

public class GameTest {
	Game read(BufferedReader in) throws Exception {
		Game game = new Game();
		in.readLine();
		game.getData(in);
		return game;
	}

	@Test
	public void versionLinesCarryTheRoundSettings() throws Exception {
		// 1.2 adds the mode line, and mode 1 forces two a round
		Game game = read(new BufferedReader(new FileReader(
				"stubs/gamedata/9data.txt")));
		assertEquals(1, game.gameMode);
		assertEquals(10, game.maxRounds);
		assertEquals(2, game.roundSize);
		assertEquals(60, game.maxTime, 0);
		assertArrayEquals(new String[] { "apple", "dog", "red" },
				game.answers[0]);
		assertEquals("yellow", game.answers[3][2]);
		assertEquals("Not this time", game.lostText);

		game = read(new BufferedReader(new StringReader(
				"h\n1.1\n3\n4\n20\n1\n1\nA\nv\na1\n0\n\nwon\nlost\n")));
		assertEquals(0, game.gameMode);
		assertEquals(5, game.roundSize);
		assertEquals("a1", game.answers[0][0]);
		assertEquals("won", game.wonText);
	}

	@Test
	public void fileWithNoVersionLineStartsWithTheVerbCount() throws Exception {
		Game game = read(new BufferedReader(new FileReader(
				"stubs/gamedata/999data.txt")));
		assertEquals(0, game.gameMode);
		assertEquals(0, game.roundSize);
		assertEquals(4, game.arity);
		assertArrayEquals(new String[] { "Sea", "Sky", "Land" }, game.categories);
		assertEquals("tree", game.answers[3][2]);
		assertEquals("Well done!", game.wonText);
	}
}
