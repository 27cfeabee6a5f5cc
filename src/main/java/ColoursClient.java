/*
 * Runs a block-picking tile game as an applet or as a standalone frame. One loop thread alternates
 * updateApp and paintApp and draws into an offscreen image that is scaled to the window. Mouse
 * presses only queue a scaled position, so board changes happen on the loop thread between frames.
 * Each pick moves its category to the front of a move-to-front stack and scores by the place it
 * left. A solver thread started by setPars estimates target scores on separate par arrays, and
 * setupGame must stop that solver before it rebuilds the board. After each board, tableStart,
 * setupTable and sendName run a high-score exchange through tableStatus.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.Scanner;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.swing.ImageIcon;
import javax.swing.JApplet;

public class ColoursClient extends JApplet implements Runnable, MouseListener,
		MouseMotionListener, KeyListener {
	/**
	 * When false, every block uses the first tile image and every stack block the second, so only
	 * the words tell categories apart. gridClicked toggles it after each finished board, and
	 * setupGame forces it on when test words are used.
	 */
	boolean coloursOn = true;
	/**
	 * When false, tile and stack labels are empty; setupGame turns it off in test-word mode.
	 * Word-less, non-bonus tiles then share one cached image per category in tilesBuffer.
	 */
	boolean wordsOn = true;
	// number of categories used with the built-in test words; 0 loads words
	// from the server
	int setColours = 3;
	// use crate images instead of coloured blocks
	boolean cratesOn = true;
	// how often that bonus rounds occur.
	int bonusRounds = 10;
	/**
	 * Starting seconds for a timed round. setGameDetails subtracts gameNumber / bonusRounds and
	 * never goes below 8, so game 10 gets 15 s and game 80 or later gets 8 s.
	 */
	double bonusTimer = 16;

	// highest bonus multiplier level placed on tiles
	int maxBonus = 0;

	// number of bonus tiles placed for each bonus level
	int numBonus = 0;

	// indexed by number of categories, then by stack position
	int[][] defaultScores = { { 0 }, { 100 }, { 100, 5 }, { 100, 20, 5 },
			{ 100, 20, 5, 1 }, { 100, 30, 10, 5, 1 }, { 100, 40, 25, 15, 5, 1 },
			{ 100, 50, 30, 20, 5, 1 } };
	/**
	 * Sound slots indexed by the number in the wav file name; init fills slots 1 to 5 and shutDown
	 * walks all 32 clip slots.
	 */
	AudioInputStream[] stream = new AudioInputStream[32];
	AudioFormat[] format = new AudioFormat[32];
	DataLine.Info[] info = new DataLine.Info[32];
	Clip[] clip = new Clip[32];

	String dirname = "files/";
	boolean finished;
	boolean dropColours;
	/**
	 * Set by mainSetup; keyPressed only lets Escape end the process when this is true.
	 */
	boolean appMode = false;
	/**
	 * Count of picks so far that matched bestGreedyMoves in order. selected sets it to -50000 on
	 * the first mismatch, so it stays negative for the rest of the level, which turns off the
	 * level-1 hint in drawGrid.
	 */
	int levelMoves = 0;
	int click_x = 0;
	int click_y = 0;

	// duration of the fade of the previous score label
	final double swapScoreTimeTake = 0.35;
	/**
	 * Progress of the fade of lastScoreBlock over the front score block. 0 means no fade; selected
	 * starts one by setting a tiny positive value, which drawStack then advances.
	 */
	double swapScoreTime;
	/**
	 * The front score image from before a bonus change, faded out over the new one.
	 */
	BufferedImage lastScoreBlock;
	/**
	 * Bonus level in force for front picks, 0 for none; it indexes bonusScores.
	 */
	int curBonus = 0;
	/**
	 * Sum of all picks across games; the restart button takes the current board's score back out.
	 */
	int totalScore = 0;
	/**
	 * Sum since the last game whose number leaves remainder 1 when divided by bonusRounds, e.g.
	 * games 11 to 20; a timed round posts this to the table when roundMode is on.
	 */
	int roundScore = 0;
	/**
	 * Displayed score. drawScore raises it step by step toward score and snaps it down when it is
	 * higher.
	 */
	int drawScore = 0;

	/**
	 * Per column and row: 0 while the block is in play, otherwise a counter that starts at 1 when
	 * the block is picked and grows every frame in drawGridScores and drawGrid, driving the shrink
	 * and score-label animations.
	 */
	double[][] blockStatus;

	int[] pattern0 = { 0, 1, 3, 2, 3, 2, 0, 1 };
	int[] pattern1 = { 4, 4, 0, 1, 3, 2, 0, 1 };
	int[] pattern2 = { 4, 4, 3, 2, 0, 1, 3, 2 };
	int[] pattern3 = { 4, 4, 4, 4, 0, 1, 0, 1 };

	// flag to restart game
	boolean restartOn = false;
	/**
	 * Set on the event thread by gameClicked and cleared by processGameClicked on the loop thread,
	 * so picks are applied between frames rather than during a draw.
	 */
	boolean justClicked = false;
	/**
	 * Column under the mouse whose exposed block is highlighted, or -1; written only by checkOn.
	 */
	int selectedCol = -1;

	boolean started = false;

	GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();

	GraphicsDevice device = env.getDefaultScreenDevice();

	Logger logger;
	boolean enterName = true;
	/**
	 * Name sent with table entries. setup can fill it from the page address and enterChar sets it
	 * from typed text; when it is non-empty, setupTable sends the score without asking.
	 */
	String nameEntry = "";

	boolean pinEntered = false;
	int maxTextLen = 14;

	int waitTimer = 0;
	double bonusWaitTimer = 0;
	/**
	 * Key string passed to the word download, the logger and every table request.
	 */
	String textPin = "9";

	// optional: the server on which the game is hosted
	String serverName = "http://www.colours-game.example/";

	/**
	 * Only created when words come from the server; setupGame reads its answers in that mode.
	 */
	Game gameConnect;
	Frame frame;
	double bonus = 0;

	Color shadowColour = new Color(40, 40, 40);
	Color textColour = new Color(240, 240, 240);
	Color bonusTextColour = new Color(175, 0, 0);
	Color hiTextColour = new Color(250, 240, 100);

	Color bonusBackColour = new Color(30, 20, 130);
	Color bonusColour = new Color(200, 200, 140);

	/**
	 * Both positions are in offscreen image coordinates, scaled from the window by APPWIDTH /
	 * REALAPPWIDTH and the matching height ratio.
	 */
	private Point mouseLocation = new Point(), mouseClickLocation = new Point();

	/**
	 * Screen state: 0 before the first frame, 1 while playing, 2 adds the end message, above 2
	 * each frame also sleeps 310 ms, and any negative value makes updateApp rebuild the board with
	 * setupGame.
	 */
	int status = 0;
	int correctColours = 0;

	String[] allWords;
	String[] newWords;
	int whichWords = 0;
	/**
	 * Logical drawing size. It is read from the component at construction, then reset in init,
	 * where it may be enlarged to the minimum size; all layout and the offscreen image use these
	 * values.
	 */
	int APPWIDTH = getSize().width;
	int APPHEIGHT = getSize().height;
	float FAPPWIDTH = APPWIDTH, FAPPHEIGHT = APPHEIGHT; // applet width

	final float GRAVITY = 100;

	Thread m_thrApp = null;

	/**
	 * Offscreen frame buffer of APPWIDTH by APPHEIGHT. paintApp copies it to the window, stretched
	 * to REALAPPWIDTH by REALAPPHEIGHT when either dimension differs by 20 px or more.
	 */
	Image m_imgOffScr = null;
	Graphics m_gOffScr = null;
	Color m_clrBg = new Color(233, 233, 233);
	// background
	private BufferedImage[] bgImage = new BufferedImage[8];
	int[][] colours;

	/**
	 * Category code of each block, used as the index into stackPos.
	 */
	int[][] colourAnswers;
	/**
	 * Stack position each block had when it was picked, which selects its flying score label;
	 * endGame writes -1 for the blocks it clears, so no label is drawn for them.
	 */
	int[][] colourScores;
	/**
	 * Bonus level per block, 0 for none; levels index bonusScores and bonusBlock.
	 */
	int[][] colourBonus;

	// visible colour rows
	int colourRows;

	// total colour rows
	int colourRowsTotal;
	int colourColumns;
	/**
	 * Set by restartNow(words, flag); drawGame consumes it on the same or the next frame.
	 */
	boolean restart = false;

	boolean resetAllowed = true;
	int[] spaceShuffle;
	String[] spaceWords;
	String[][] answers;
	int numColours = 0;
	int numPads = 0;
	/**
	 * Shared by the text-image builders, which leave the last measured font here;
	 * makeTransparentText reads fontMetrics again after its fitting loops.
	 */
	FontMetrics fontMetrics;
	Font myFont;

	// index of selected colour
	int selected = -1;
	int X;

	int bulletWidth = 162;
	int shipWidth = 162;
	int shipHeight = 96;
	Main menus;
	/**
	 * Actual component size. Mouse positions are divided by it and the offscreen image is
	 * stretched to it.
	 */
	int REALAPPWIDTH;
	int REALAPPHEIGHT;
	/**
	 * init enlarges the logical size to 5/4 of these minimums when the window is smaller, keeping
	 * the aspect ratio.
	 */
	int minwidth = 700, minheight = 360;
	int splashes = 0;
	int smallWidth = 24;

	Image image11;
	Image image12;
	Image image13;
	Image image21;
	Image image22;
	Image mysImage;
	BufferedImage highlight;

	/**
	 * Slots 0 to 4 are the block images chosen by category code; slot 5 is the logo drawn by
	 * drawScore.
	 */
	BufferedImage[] tiles = new BufferedImage[6];
	/**
	 * Cache of finished word-less, non-bonus tile images per category; setupGame clears it so that
	 * tiles are rebuilt at the new size.
	 */
	BufferedImage[] tilesBuffer = new BufferedImage[6];
	BufferedImage nextImage;
	BufferedImage downImage;
	BufferedImage downImageFile;
	BufferedImage restartI, buttonI, buttonI2, plus1, plus10, restartI2,
			highFile, highLight;
	DecimalFormat myFormatter;
	DecimalFormat timeFormatter;
	int logoWidth = APPWIDTH / 6;
	int logoHeight = APPWIDTH / 12;
	/**
	 * appStarted prevents a second loop thread. stillRunning is true while run is inside its loop,
	 * and stop, stopGame and shutDown poll it every 10 ms until the loop has left.
	 */
	boolean appStarted = false, stillRunning = false;
	int loadedCount = 0;
	/**
	 * Cleared to make the loop in run exit after its current frame.
	 */
	boolean appRunning = true;

	GraphicsConfiguration config = device.getDefaultConfiguration();
	int loops = 1;
	/**
	 * Milliseconds of play, summed from the frame times given to update; used to time the blinking
	 * cursor and the hint.
	 */
	double totalTime = 0;
	/**
	 * Per-frame animation step, set by update to a quarter of the frame time and clamped to the
	 * range 4 to 22.
	 */
	double speed = 4;

	/**
	 * Scales the press into offscreen coordinates, queues it for the loop thread while playing,
	 * and from any status above 1 asks for a new board. Example: with a 1280-wide window over a
	 * 960-wide image, a press at x 640 becomes 480.
	 */
	public void mousePressed(MouseEvent event) {
		mouseClickLocation.x = event.getX() * APPWIDTH / REALAPPWIDTH;
		mouseClickLocation.y = event.getY() * APPHEIGHT / REALAPPHEIGHT;
		// endGame sets bonusWaitTimer to 3 s and update counts it down, so presses are dropped for
		// about three seconds after time runs out.
		if (bonusWaitTimer > 0)
			return;

		if (status == 1)
			gameClicked();
		if (status > 1)
			status = -1;
	}

	/**
	 * Clears score and bonus and gives every block status 0, since a new double array starts at
	 * zero; the stack order and catScores are reset separately by setupStack.
	 */
	void restartGame() {
		curBonus = 0;
		score = 0;
		drawScore = 0;

		blockStatus = new double[colourColumns][colourRowsTotal];
	}

	/**
	 * Applies a pick in column col: it takes the topmost block still in play, adjusts the bonus,
	 * adds the score, starts the scroll, reorders the stack and ends the board when nothing is
	 * left. Example with three categories scoring 100, 20 and 5 and stackPos {0, 1, 2}: picking
	 * category 2 scores 5 and leaves stackPos {1, 2, 0}; picking it again scores 100.
	 */
	void selected(int col) {
		int row = -1;

		// The first pick of a timed round starts the looping sound, because score is still 0 and
		// update only counts the timer down once score is positive.
		if (score == 0 && gameTimer > 0) {
			loopSound(5);
		}
		// A column that is still scrolling takes no pick, so columnOffsets stays fixed for the
		// rest of this method.
		if (columnMove[col] != 0)
			return;

		// Snapshot of the offset before any scroll, so drawGridScores keeps drawing this pick's
		// label at the row position it was picked from.
		columnOffsetsAdd[col] = columnOffsets[col];
		for (int i = 0; i < colourRowsTotal; i++) {
			if (blockStatus[col][i] == 0) {
				row = i;
				break;
			}
		}

		// A column with every block picked yields no row, and the click is ignored.
		if (row < 0)
			return;
		int code = colourAnswers[col][row];

		// A bonus block sets the level and multiplies only the front score, e.g. level 2 turns 100
		// into 300; the old front image is kept for the fade and a new one is drawn.
		if (colourBonus[col][row] > 0) {
			int bonusLevel = colourBonus[col][row];
			curBonus = bonusLevel;
			resetScores();
			catScores[0] = catScores[0] * bonusScores[bonusLevel];
			lastScoreBlock = catScoreBlock[0];
			swapScoreTime = 0.00001;
			playSound(3);

			makeScoreTile(0);
		} else {
			// Picking a non-bonus block that is not at the front ends the bonus and restores the
			// default scores; front picks keep it.
			if (curBonus > 0 && stackPos[code] > 0) {
				curBonus = 0;
				resetScores();
				lastScoreBlock = catScoreBlock[0];
				makeScoreTile(0);
				swapScoreTime = 0.00001;
			}
		}
		// The score uses the position the category holds before the reorder below.
		score += catScores[stackPos[code]];
		totalScore += catScores[stackPos[code]];

		roundScore += catScores[stackPos[code]];
		blockStatus[col][row] = 1;

		// Follows the precomputed move sequence; once the player departs from it, levelMoves stays
		// negative for the rest of the level.
		if (bestGreedyMoves != null) {
			if (levelMoves >= 0 && code == bestGreedyMoves[levelMoves]) {
				levelMoves++;
			} else {
				levelMoves = -50000;
			}
		}
		// if there is a token below the flying one add new one underneath
		// automatically
		if (columnOffsets[col] + colourRows < colourRowsTotal) {
			// The row that comes into view below the visible ones gets its image now, and when the
			// column has already scrolled, the image of the block above the picked one is
			// released.
			makeOneTile(col, row + colourRows);
			if (columnOffsets[col] > 0) {
				colourBlock[col][row - 1].flush();
				colourBlock[col][row - 1] = null;
			}
			// drawGrid moves columnMove further negative each frame; once it passes -colourHeight,
			// drawGrid resets it to 0 and advances columnOffsets by one row.
			columnMove[col] = -1;
		}

		// Move-to-front: categories that were ahead of the picked one each drop back one place and
		// the picked one becomes position 0, so the positions stay a permutation of 0 to
		// numCategories - 1.
		int val = stackPos[code];
		for (int i = 0; i < numCategories; i++) {
			if (stackPos[i] < val)
				stackPos[i]++;
		}

		colourScores[col][row] = stackPos[code];

		// Sound 1 plays for a front pick, 3 for a front pick under a bonus, and 2 for any other
		// pick.
		if (stackPos[code] == 0) {
			if (curBonus > 0) {
				playSound(3);
			} else {
				playSound(1);
			}
		} else {
			playSound(2);
		}

		stackPos[code] = 0;

		// finished stays 1 only when no block anywhere has status 0.
		int finished = 1;
		for (int i = 0; i < colourColumns; i++) {
			for (int j = 0; j < colourRowsTotal; j++) {
				if (blockStatus[i][j] == 0) {
					finished = 0;
				}
			}
		}
		if (finished == 1) {
			logger.logMessage("Colours END! Score: " + score + " Colours="
					+ coloursOn + " game " + gameNumber);
			playSound(4);
			// A key shorter than two characters is replaced before the table request: with 9 when
			// test words are on, with 999 otherwise.
			if (textPin == null || textPin.length() < 2) {
				textPin = "999";
				if (setColours > 0) {
					textPin = "9";
				}
			}
			tableStart();
		}
	}

	/**
	 * Handles a press inside the grid. On an emptied board it starts the next board; otherwise it
	 * finds the column whose exposed block contains the press and passes that column to selected.
	 */
	void gridClicked() {
		int from = -1;
		int finished = 1;
		for (int i = 0; i < colourColumns; i++) {
			for (int j = 0; j < colourRowsTotal; j++) {
				if (blockStatus[i][j] == 0) {
					finished = 0;
				}
			}
		}
		// start new game
		if (finished > 0) {

			// status -1 makes updateApp call setupGame on the next frame. With server words each
			// level is played twice, first with colours and then without, because gameNumber only
			// advances when coloursOn flips back on.
			status = -1;

			coloursOn = !coloursOn;
			if (coloursOn || setColours > 0) {
				gameNumber++;
				stopSoundPlaying(5);
				setGameDetails();
			}
			return;
		}
		// Only a block that is in play and whose block above is already picked (or that is in the
		// top row) is hit-tested. Here y is the column's left edge and x the row's top, at the
		// same positions drawGrid uses, and the accepted band reaches half a block above the row
		// top.
		for (int i = 0; i < colourColumns; i++) {
			int offset = columnOffsets[i];
			for (int j = 0; j < colourRows; j++) {
				if (blockStatus[i][j + offset] == 0
						&& (j + offset == 0 || blockStatus[i][j + offset - 1] != 0)) {
					int y = gridGapX * i / colourColumns + colourWidth * i
							+ gridX;
					int x = gridGapY * j / colourRows + colourHeight * j + gridX;
					if (mouseClickLocation.x > y
							&& mouseClickLocation.x < y + colourWidth
							&& mouseClickLocation.y > x - colourHeight / 2
							&& mouseClickLocation.y < x + colourHeight) {
						from = i;
					}
				}
			}
		}

		if (from > -1)
			selected(from);
	}

	void gameClicked() {
		justClicked = true;
	}

	// main loop controller - mouse or keyboard click control
	void processGameClicked() {
		// Cleared first, so a press arriving during this call queues another run.
		justClicked = false;

		// In test-word mode the strip below the grid holds three buttons of width buttonSize:
		// restart at x 0, then +1, then +10.
		if (setColours > 0 && mouseClickLocation.x < buttonSize * 3
				&& mouseClickLocation.y > gridEndY) {
			// if not started yet
			if (score == 0) {
				// The two skip buttons only work before the first pick. A press on the third
				// button passes both tests, adding 9 here and 1 below, so it moves ten levels,
				// while the second adds one; both end with status -1.
				if (mouseClickLocation.x > buttonSize * 2) {
					stopSoundPlaying(5);

					gameNumber += 9;
					roundScore = 0;
					restartOn = true;
				}
				if (mouseClickLocation.x > buttonSize) {
					stopSoundPlaying(5);

					gameNumber++;
					restartOn = true;
					tableStatus = 0;
					status = -1;
				}
			}
			// The restart button needs two presses in a row. The first arms restartOn; the second
			// disarms it and restarts this level after taking its score out of the totals. Any
			// other press clears restartOn just after this block.
			if (mouseClickLocation.x < buttonSize) {
				restartOn = !restartOn;
				if (restartOn == false) {
					tableStatus = 0;
					totalScore -= score;

					roundScore -= score;
					status = -1;
				}
			}
			return;
		}
		restartOn = false;
		// Presses are ignored while the player types a name for the table.
		if (tableStatus == 2)
			return;
		if (mouseClickLocation.x > gridX && mouseClickLocation.x < gridEndX) {
			if (mouseClickLocation.y > gridY
					&& mouseClickLocation.y < gridEndY) {
				gridClicked();
			}
		}

	}

	/**
	 * The same hit test as gridClicked, run on the hover position. It feeds selectedCol for the
	 * highlight. Locked together with mouseMoved so the stored position and selectedCol change as
	 * one, and with setupGame so it never reads a board that is half rebuilt.
	 */
	synchronized void checkOn() {
		selectedCol = -1;
		int from = -1;
		for (int i = 0; i < colourColumns; i++) {
			int offset = columnOffsets[i];
			for (int j = 0; j < colourRows; j++) {
				if (blockStatus[i][j + offset] == 0
						&& (j + offset == 0 || blockStatus[i][j + offset - 1] != 0)) {
					int y = gridGapX * i / colourColumns + colourWidth * i
							+ gridX;
					int x = gridGapY * j / colourRows + colourHeight * j + gridX;
					if (mouseLocation.x > y
							&& mouseLocation.x < y + colourWidth
							&& mouseLocation.y > x - colourHeight / 2
							&& mouseLocation.y < x + colourHeight) {
						from = i;
					}
				}
			}
		}

		selectedCol = from;
	}

	public void mouseClicked(MouseEvent event) {

	}

	public boolean checkActive() {
		return started;
	}

	public void mouseExited(MouseEvent event) {
	}

	/**
	 * Ignores the requested size and re-applies the component's current size, recording it as the
	 * real size used to scale mouse input and the final copy to the window.
	 */
	public void setSize(int width, int height) {

		width = getSize().width;
		height = getSize().height;
		super.setSize(width, height);
		REALAPPWIDTH = width;
		REALAPPHEIGHT = height;
		this.validate();
	}

	void getServer() {
		serverName = Server.getName(this);
	}

	/**
	 * Picks the category labels for the next board. With server words it reads the name and key
	 * from the page address and downloads the word set; otherwise it uses the built-in labels.
	 */
	public void setup() {
		getServer();

		if (setColours == 0) {
			gameConnect = new Game();
			Scanner scan;

			// Splits the decoded address at ?, = and &, so a query such as ?name=abc&pin=42 yields
			// the page address followed by name, abc, pin and 42. Any failure leaves the name and
			// key unchanged.
			try {
				scan = new Scanner(
						URLDecoder.decode(this.getDocumentBase().toString(),
								"UTF-8")).useDelimiter("[?=&]");
				String url = scan.next();
				String nameKey = scan.next();
				String name = scan.next();
				String pinKey = scan.next();
				String pin = scan.next();

				enterName = false;
				nameEntry = name;
				textPin = pin;
				pinEntered = true;
			} catch (Exception e) {
			}
			gameConnect.getFromServer(textPin, serverName);
			categoryText = gameConnect.categories;
			endMessage = gameConnect.wonText;
			endMessageLost = gameConnect.lostText;
		} else {
			categoryText = testCat;
		}
	}

	/**
	 * Runs the applet without a browser: it puts the applet in an undecorated frame of the given
	 * size and calls init and start directly, as a browser would, before showing the frame.
	 */
	void mainSetup(int width, int height) {
		appMode = true;
		frame = new Frame();
		frame.setUndecorated(true);
		frame.add(this);
		frame.setPreferredSize(new Dimension(width, height));
		frame.pack();
		// launch application by calling init on the applet
		init();
		start();
		frame.setVisible(true); // show your frame
	}

	public static void main(String[] args) {
		int width = 960;
		int height = 700;
		ColoursClient client = new ColoursClient();
		client.mainSetup(width, height);
	}

	public void mouseEntered(MouseEvent event) {
	}

	/**
	 * Dragging updates the hover highlight the same way as plain movement.
	 */
	public void mouseDragged(MouseEvent event) {
		mouseMoved(event);
	}

	public void keyPressed(KeyEvent event) {
		// Escape ends the process only when running as a standalone window.
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE && appMode) {
			stopGame();
		}

	}

	public void keyReleased(KeyEvent event) {
	}

	/**
	 * Typed characters only matter during name entry, tableStatus 2.
	 */
	public void keyTyped(KeyEvent event) {
		if (tableStatus != 2)
			return;
		enterChar(event.getKeyChar());
	}

	/**
	 * Edits the name typed for the table. The key-code constants compared here equal the
	 * characters they name, e.g. VK_ENTER is a newline and VK_BACK_SPACE a backspace. Enter with
	 * an empty name skips the table entry (step 5); otherwise the name is kept and sent.
	 */
	void enterChar(char c) {

		if (c == KeyEvent.VK_BACK_SPACE && textIn.length() > 0) {
			textIn = textIn.substring(0, textIn.length() - 1);
		}
		if (c == KeyEvent.VK_ENTER) {
			if (textIn.length() == 0) {
				tableStatus = 5;
			} else {
				nameEntry = textIn;

				sendName();
			}
		}
		if (Character.isLetter(c) || Character.isDigit(c)
				|| c == KeyEvent.VK_SPACE || c == '\''
				|| c == KeyEvent.VK_PERIOD || c == KeyEvent.VK_COMMA
				|| c == '!'
				|| c == '?' || c == KeyEvent.VK_MINUS) {
			// A name holds at most maxTextLen characters, 14 by default.
			if (textIn.length() < maxTextLen)
				textIn = textIn + c;
		}
	}

	public synchronized void mouseMoved(MouseEvent event) {
		mouseLocation.x = event.getX() * APPWIDTH / REALAPPWIDTH;
		mouseLocation.y = event.getY() * APPHEIGHT / REALAPPHEIGHT;
		checkOn();
	}

	/**
	 * Lets the loop thread finish its frame and shut down before ending the process; the wait
	 * polls every 10 ms.
	 */
	public void stopGame() {
		appRunning = false;
		while (stillRunning) {

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				stop();
			}
		}

		System.exit(0);
	}

	public BufferedImage makeTransparentText(Color col, Image im, String name,
			int resx, int resy) {
		return makeTransparentText(col, im, name, resx, resy, textColour);
	}

	/**
	 * Draws a label with a 2 px shadow, centred over an image scaled to resx by resy, on a
	 * translucent canvas. The font shrinks one point at a time from 74 until the text fits in
	 * 14/16 of the width and 10/16 of the height; if it never fits, it stops at 6 points.
	 */
	public BufferedImage makeTransparentText(Color col, Image im, String name,
			int resx, int resy, Color col2) {
		BufferedImage bim = config.createCompatibleImage(resx, resy,
				Transparency.TRANSLUCENT);

		Graphics2D g = bim.createGraphics();
		// Src compositing copies the image's alpha as is instead of blending it over the empty
		// canvas.
		g.setComposite(AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (im != null)
			g.drawImage(im, 0, 0, resx, resy, null);

		int width = 1;
		int width2 = resx + 1;
		int height = 0;
		int ascent = 0;
		// baseline of the text, found while fitting the font
		int baseY = 0;

		int myFontSize = 75;
		String name2 = null;
		// A blank label skips fitting, leaving width 1 and baseY 0.
		if (name.trim().length() > 0) {
			while ((width2 > resx * 14 / 16 || height > resy * 10 / 16)
					&& --myFontSize >= 6) {
				myFont = new Font("Comic Sans MS", Font.PLAIN, myFontSize);
				g.setFont(myFont);
				fontMetrics = g.getFontMetrics();
				width = fontMetrics.stringWidth(name);
				height = fontMetrics.getHeight();
				ascent = fontMetrics.getAscent();
				baseY = resy / 2 + ascent / 5;
				width2 = width;
			}
		}
		// split long labels at the space closest to the middle
		if (name.length() > 10 && name.indexOf(' ') > 0) {
			int i = name.indexOf(' ');
			int best = Math.max(i, name.length() - i);
			int split = i;
			while (i > 0) {
				int diff = Math.max(i, name.length() - i);
				if (diff < best) {
					best = diff;
					split = i;
				}
				i = name.indexOf(' ', i + 1);
			}
			name2 = name.substring(split + 1, name.length());
			name = name.substring(0, split);

			// The two lines are refitted from 64 points down: the wider line must fit in 14/16 of
			// the width and the line height in 8/16 of the image height.
			if (name.trim().length() > 0) {

				width2 = resx + 1;
				myFontSize = 65;

				while ((width2 > resx * 14 / 16 || height > resy * 8 / 16)
						&& --myFontSize >= 6) {
					myFont = new Font("Comic Sans MS", Font.PLAIN, myFontSize);
					g.setFont(myFont);
					fontMetrics = g.getFontMetrics();
					width2 = fontMetrics.stringWidth(name2);
					height = fontMetrics.getHeight();
					ascent = fontMetrics.getAscent();
					width = fontMetrics.stringWidth(name);
					baseY = resy / 2 + ascent / 5;
					if (width > width2) {
						width2 = width;
					}
				}

			}

		}
		// The first line is centred by its own width. With two lines it is raised by half an
		// ascent and the second line sits one ascent plus 1 px below it, keeping the pair near the
		// middle.
		int x = (resx - width) / 2;

		int y = baseY + 4;
		if (name2 != null)
			y -= fontMetrics.getAscent() / 2;

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(shadowColour);
		g.drawString(name, x + 2, y + 2);
		g.setColor(col2);
		g.drawString(name, x, y);

		if (name2 != null) {
			int x2 = (resx - fontMetrics.stringWidth(name2)) / 2;
			int y2 = y + fontMetrics.getAscent() + 1;
			g.setColor(shadowColour);
			g.drawString(name2, x2 + 2, y2 + 2);
			g.setColor(col2);
			g.drawString(name2, x2, y2);

		}
		g.dispose();
		return bim;
	}

	/**
	 * Loads files/<index>.wav from the class path into a clip. Any failure is swallowed and leaves
	 * the slot null; the play methods below then do nothing because their own catch absorbs the
	 * error.
	 */
	public void initSound(int index) {
		try {
			String name = dirname + index + ".wav";

			this.stream[index] = AudioSystem
					.getAudioInputStream(ColoursClient.class
							.getResourceAsStream(name));
			clip[index] = AudioSystem.getClip();
			clip[index].open(stream[index]);
		} catch (Exception e) {
		}
	}

	/**
	 * Rewinds before starting, so a sound already playing restarts from the beginning.
	 */
	public void playSound(int index) {
		try {
			clip[index].stop();
			clip[index].setFramePosition(0);
			clip[index].start();
		} catch (Exception e) {
		}
	}

	public void stopSoundPlaying(int index) {
		try {
			clip[index].stop();
			clip[index].setFramePosition(0);
		} catch (Exception e) {
		}
	}

	/**
	 * Clip.loop(5) plays the sound and then repeats it five more times.
	 */
	public void loopSound(int index) {
		try {

			clip[index].stop();
			clip[index].setFramePosition(0);
			clip[index].loop(5);
		} catch (Exception e) {
		}

	}

	public void restartNow() {
		selected = -1;
		status = 1;
	}

	/**
	 * Called from paintApp on the first frame. It only raises the restart flag, which drawGame
	 * turns into restartNow() later in the same frame.
	 */
	public void restartNow(String[] newWords, boolean resetAllowed) {
		restart = true;
		status = 1;
		this.newWords = newWords;
		this.resetAllowed = resetAllowed;
	}

	/**
	 * Copies an image into an opaque buffer no larger than the logical screen. If the screen is
	 * wider or taller than the image, the image keeps its own size; otherwise it is squeezed to
	 * screen size. Example: on a 960 by 700 screen, a 1024 by 768 image becomes 960 by 700, while
	 * an 800 by 600 image stays 800 by 600. An optional trans image is stretched over the bottom
	 * quarter.
	 */
	public BufferedImage loadBImage(String string, BufferedImage trans) {
		Image image = loadImage(string);

		int width = APPWIDTH;
		int height = APPHEIGHT;
		if (width > image.getWidth(null) || height > image.getHeight(null)) {
			width = image.getWidth(null);
			height = image.getHeight(null);
		}

		BufferedImage bim = config.createCompatibleImage(width,
				height);
		Graphics g = bim.createGraphics();

		g.drawImage(image, 0, 0, width, height, null);
		if (trans == null)
			return bim;

		int tres = trans.getWidth();
		int tress = trans.getHeight();
		g.drawImage(trans, 0, height * 3 / 4, width, height, 0, 0, tres, tress,
				null);
		return bim;
	}

	public BufferedImage makeColorTransparent(Color col, Image im, String name) {
		return makeColorTransparent(col, im, name, im.getWidth(null),
				im.getHeight(null));
	}

	public BufferedImage makeColorTransparent(Color col, Image im, String name,
			int resx, int resy) {
		return makeColorTransparent(col, im, name, resx, resy, 32, 0);
	}

	/**
	 * Scales the image into a translucent buffer with its alpha kept, and draws an optional label
	 * near 152/256 of the height plus offsety. The label is fitted to 14/16 of the width and of
	 * textHeight, which is the smaller of resy and resx / 2, scaled by offset / 32; for 128 by 96
	 * with offset 32 that is 64.
	 */
	public BufferedImage makeColorTransparent(Color col, Image im, String name,
			int resx, int resy, int offset, int offsety) {
		BufferedImage bim = config.createCompatibleImage(resx, resy,
				Transparency.TRANSLUCENT);
		// height available for the text
		int textHeight = resy;
		if (textHeight > resx / 2)
			textHeight = resx / 2;
		textHeight = textHeight * offset / 32;
		Graphics2D g = bim.createGraphics();
		g.setComposite(AlphaComposite.Src);
		if (im != null)
			g.drawImage(im, 0, 0, resx, resy, null);

		int width = 1;

		int width2 = resx + 1;
		int height = 0;
		int y = 0;
		int fSize = 65;
		if (name.length() > 0) {
			while ((width2 > resx * 14 / 16 || height > textHeight * 14 / 16)
					&& --fSize >= 6) {
				myFont = new Font("Comic Sans MS", Font.PLAIN, fSize);
				g.setFont(myFont);
				fontMetrics = g.getFontMetrics();
				width = fontMetrics.stringWidth(name);
				height = fontMetrics.getHeight();
				y = resy * (152 + offsety) / 256 + fontMetrics.getAscent() / 8;
				width2 = width;
			}
		}

		int x = (resx - width) / 2;

		Color text = new Color(251, 251, 225);

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(shadowColour);
		g.drawString(name, x + 2, y + 2);
		g.setColor(text);
		g.drawString(name, x, y);

		g.dispose();
		return bim;
	}

	/**
	 * Copies an image unscaled into a translucent buffer of the same size.
	 */
	public BufferedImage makeTransparent(Color col, Image image) {
		BufferedImage bim = config.createCompatibleImage(
				image.getWidth(null), image.getHeight(null),
				Transparency.TRANSLUCENT);

		Graphics2D g = bim.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bim;
	}

	/**
	 * Sets the logical size, creates the offscreen buffer, registers input, loads images and
	 * sounds, and builds the first board. If the buffer cannot be created it returns early, and
	 * run then exits at once.
	 */
	public void init() {

		try {
			Scanner scan = new Scanner(
					URLDecoder.decode(this.getDocumentBase().toString(),
							"UTF-8")).useDelimiter("[?=&]");
			String url = scan.next();
			String nameKey = scan.next();
			String name = scan.next();
			String pinKey = scan.next();
			String pin = scan.next();

		} catch (Exception e) {
		}

		setBackground(m_clrBg);
		APPWIDTH = getSize().width;
		APPHEIGHT = getSize().height;
		resize(APPWIDTH, APPHEIGHT);
		REALAPPHEIGHT = APPHEIGHT;

		REALAPPWIDTH = APPWIDTH;
		// Small windows are enlarged with the aspect ratio kept; for example 640 by 480 becomes
		// 875 wide and 656 high, since 875 / 1.333 is 656.
		double hw = APPWIDTH / (double) APPHEIGHT;
		if (APPWIDTH < minwidth) {

			APPWIDTH = minwidth * 5 / 4;
			APPHEIGHT = (int) (APPWIDTH / hw);
		}

		// A short window is handled the same way by height: 900 by 300 has a ratio of 3, so it
		// becomes 1350 by 450.
		if (APPHEIGHT < minheight) {

			APPHEIGHT = minheight * 5 / 4;
			APPWIDTH = (int) (APPHEIGHT * hw);
		}

		status = 0;

		try {
			m_imgOffScr = config
					.createCompatibleImage(APPWIDTH, APPHEIGHT);
			m_gOffScr = m_imgOffScr.getGraphics();

		} catch (Exception e) {
			System.out.println("Failed to set up graphics");
			m_imgOffScr = null;
			m_gOffScr = null;
			return;
		}
		m_gOffScr.setColor(m_clrBg);
		m_gOffScr.fillRect(0, 0, APPWIDTH, APPHEIGHT);

		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		addKeyListener(this);
		setFocusable(true);
		requestFocus();

		myFormatter = new DecimalFormat("###,###.##");
		timeFormatter = new DecimalFormat("###,##0.00");

		loadGame();

		initSound(1);
		initSound(2);
		initSound(3);
		initSound(4);
		initSound(5);

		// Slot 0 holds a placeholder until paintApp fills the first two slots on the first frame.
		allWords = new String[1024];
		allWords[0] = " ";
		setupGame();

		// Created after setupGame, which has already fetched the server name through setup.
		tableR = new TableReader(serverName);

		appStarted = false;
	}

	/**
	 * Ends a timed round: stops the looping sound, marks every remaining block picked with no
	 * score label (-1), blocks presses for 3 s, and opens the table unless the board was already
	 * finished.
	 */
	void endGame() {
		stopSoundPlaying(5);

		for (int i = 0; i < colourColumns; i++) {
			for (int j = 0; j < colourRowsTotal; j++) {
				if (blockStatus[i][j] == 0) {
					blockStatus[i][j] = 1;
					colourScores[i][j] = -1;
				}
			}
		}
		bonusWaitTimer = 3;
		if (!betweenLevels) {
			tableStart();
		}
	}

	/**
	 * Sizes the logo and loads the background, tile, arrow and logo images. The logo is a third of
	 * the width but at most 256 px, and at most 180 px when the screen is narrower than 950 or
	 * lower than 600; its height is 68/256 of its width, so 960 by 700 gives 256 by 68.
	 * Server-word boards use the crate files whose names end in d.
	 */
	void loadGame() {
		logoWidth = APPWIDTH / 3;
		if (logoWidth > 256)
			logoWidth = 256;
		if ((APPWIDTH < 950 || APPHEIGHT < 600) && logoWidth > 180)
			logoWidth = 180;
		logoHeight = logoWidth * 68 / 256;

		downImageFile = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "down.png"), "");
		nextImage = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "next.png"), "");

		bgImage[1] = loadBImage(dirname + "brick2.jpg", null);

		bgImage[5] = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "brick3.jpg"), "");

		bgImage[2] = loadBImage(dirname + "back2.png", null);
		bgImage[3] = loadBImage(dirname + "back3.png", null);

		bgImage[4] = loadBImage(dirname + "back4.png", null);

		if (cratesOn) {

			if (setColours < 1) {
				tiles[0] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate1d.png"), "");
				tiles[1] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate3d.png"), "");
				tiles[2] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate2d.png"), "");
				tiles[3] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate5d.png"), "");
				tiles[4] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate4d.png"), "");
			} else {
				tiles[0] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate1.png"), "");
				tiles[1] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate3.png"), "");
				tiles[2] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate2.png"), "");
				tiles[3] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate5.png"), "");
				tiles[4] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "crate4.png"), "");

			}

			if (logoWidth == 180) {
				tiles[5] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "unlogo180.jpg"), "", logoWidth,
						logoHeight);
			} else {
				tiles[5] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "unlogo.jpg"), "", logoWidth,
						logoHeight);
			}

		} else {
			tiles[0] = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "blue.png"), "");
			tiles[1] = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "red.png"), "");
			tiles[2] = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "green.png"), "");
			tiles[3] = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "brown.png"), "");
			tiles[4] = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "grey.png"), "");

			if (logoWidth == 180) {
				tiles[5] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "unlogo180.jpg"), "", logoWidth,
						logoHeight);
			} else {
				tiles[5] = makeColorTransparent(new Color(255, 0, 255),
						loadImage(dirname + "unlogo.jpg"), "", logoWidth,
						logoHeight);
			}
		}
		highFile = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "high.png"), "");
	}

	/**
	 * Stops the clip and closes its stream; shutDown calls it for every clip slot in use.
	 */
	public void stopSound(int index) {
		try {
			clip[index].stop();
			if (stream[index] != null)
				stream[index].close();
			stream[index] = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		appRunning = true;

		if (m_thrApp != null) {

			m_thrApp.stop();
		}
		// appStarted lets only one game loop thread be created. stop clears it, so a start after a
		// stop shows the applet again, which shutDown hid, and runs a new loop.
		if (!appStarted) {
			appStarted = true;
			setVisible(true);
			m_thrApp = new Thread(this);
			m_thrApp.start();
		}
	}

	/**
	 * Asks the loop to end, waits until run has left its loop, then clears appStarted and releases
	 * sounds and hides the applet through shutDown.
	 */
	public void stop() {

		appRunning = false;
		while (stillRunning) {

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				stop();
			}
		}
		appStarted = false;
		shutDown();
	}

	/**
	 * Ends the logger, waits for the loop to stop, releases every clip and hides the applet. It
	 * runs at the end of run as well as from stop and destroy.
	 */
	void shutDown() {
		logger.ended();
		appRunning = false;

		while (stillRunning) {

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				stop();
			}
		}

		for (int i = 0; i < clip.length; i++) {
			if (clip[i] != null)
				stopSound(i);

			clip[i] = null;
		}

		this.setVisible(false);

		Runtime.getRuntime().gc();
	}

	void drop(Image image) {
		if (image != null)
			image.flush();
	}

	public ColoursClient() {
		env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		device = env.getDefaultScreenDevice();
		config = device.getDefaultConfiguration();

	}

	/**
	 * Moves from play (1) to the end-message screen (2); other states are left alone.
	 */
	void checkEnd() {
		if (status == 1) {
			status = status + 1;
			return;
		}

	}

	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * All drawing happens on the loop thread in paintApp, so paint is left empty.
	 */
	public void paint(Graphics g) {
	}

	/**
	 * Game loop: each frame updates and then draws, pausing 10 ms, or 20 ms when the last frame
	 * took between 1 and 9 ms. It exits when appRunning is cleared, reports that through
	 * stillRunning and shuts down.
	 */
	public void run() {

		if (m_gOffScr == null) {
			return;
		}

		Graphics g = getGraphics();
		while (appRunning) {
			stillRunning = true;
			updateApp();
			paintApp(g);

			try {
				Thread.sleep(10);
				if (dt > 1 && dt < 9) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				stop();
			}
		}
		stillRunning = false;
		shutDown();
	}

	/**
	 * Advances timers by the frame time in milliseconds. The round timer only runs once the player
	 * has scored, and reaching zero ends the round. speed is dt / 4 clamped to 4 to 22, so frames
	 * of 10 ms give 4 and frames of 60 ms give 15.
	 */
	public void update(double dt) {
		bonusWaitTimer -= dt / 1000;
		if (gameTimer > 0) {
			if (score > 0)
				gameTimer -= dt / 1000;
			if (gameTimer <= 0) {
				gameTimer = 0;
				endGame();
			}
		}
		speed = dt / 4;
		if (speed < 4)
			speed = 4;
		if (speed > 22)
			speed = 22;
		totalTime += dt;

	}

	/**
	 * Retries every 310 ms, with no limit, until loadImage returns an image.
	 */
	public Image loadImageSync(String string) {
		Image image = loadImage(string);
		while (image == null) {
			try {
				Thread.sleep(310);
			} catch (InterruptedException e) {

			}

			image = loadImage(string);
		}
		return image;
	}

	/**
	 * Reads the class-path resource into a byte array sized by available(), builds an image from
	 * those bytes and passes it through ImageIcon, which waits for it to load. Returns null if the
	 * resource is missing or reading fails.
	 */
	public Image loadImage(String string) {
		Image im = null;
		try (InputStream is = getClass().getResourceAsStream(string)) {
			BufferedInputStream bis = new BufferedInputStream(is);
			int length = is.available();
			byte[] data = new byte[length];

			int dataread = bis.read(data, 0, length);
			im = Toolkit.getDefaultToolkit().createImage(data, 0, dataread);
		} catch (Exception e) {
		}
		if (im != null)
			return new ImageIcon(im).getImage();
		else
			return null;

	}

	/**
	 * Draws one frame into the offscreen image and copies it to the window. Status 0 only occurs
	 * before the first frame and sets up the first restart.
	 */
	void paintApp(Graphics g) {

		Graphics g2 = m_imgOffScr.getGraphics();

		if (status == 0) {
			allWords[0] = "Spelling test here";
			allWords[1] = "word";
			restartNow(allWords, false);
			status = 1;
		}

		if (status == 1 || status == 2) {
			drawGame(g2);
		}

		if (status > 1) {
			if (status > 2) {
				try {
					Thread.sleep(310);
				} catch (InterruptedException e) {
					stop();
				}
			}

		}

		// Within 20 px of the logical size in both directions the image is copied unscaled; e.g. a
		// 970 by 690 window shows a 960 by 700 image as is.
		int diffx = Math.abs(REALAPPWIDTH - APPWIDTH);
		int diffy = Math.abs(REALAPPHEIGHT - APPHEIGHT);
		int w = REALAPPWIDTH;
		int h = REALAPPHEIGHT;

		if (diffx < 20 && diffy < 20) {
			w = APPWIDTH;
			h = APPHEIGHT;
		}
		g.drawImage(m_imgOffScr, 0, 0, w, h, this);
	}

	/**
	 * Simulated play that always takes the exposed block worth most right now. Each column's
	 * topmost unpicked block is valued at parCatScores for its stack position, times the bonus
	 * multiplier when it is at the front, and ties go to the leftmost column. It works on the par
	 * arrays, which must be reset first.
	 */
	int calcGreedy() {
		int runScore = 0;

		int curB = 0;
		for (int i = 0; i < numCategories; i++) {
			parCatScores[i] = defaultScores[numCategories][i];
		}

		for (;;) {
			int bestCol = -1;
			int bestRow = -1;
			int best = -1;

			for (int i = 0; i < colourColumns; i++) {
				int tempCurB = curB;
				for (int j = 0; j < colourRowsTotal; j++) {
					if (parBlockStatus[i][j] == 0) {
						int category = colourAnswers[i][j];

						// tempCurB is the bonus that would apply after this pick: a bonus block
						// sets it and a non-front pick clears it.
						if (colourBonus[i][j] > 0) {
							tempCurB = colourBonus[i][j];

						} else {
							if (parStackPos[category] > 0)
								tempCurB = 0;

						}
						int value = parCatScores[parStackPos[category]];
						if (parStackPos[category] == 0)
							value *= bonusScores[tempCurB];
						if (value > best) {
							best = value;
							bestCol = i;
							bestRow = j;
						}
						// Only the topmost unpicked block of each column can be picked.
						break;
					}
				}
			}

			if (bestCol < 0)
				break;

			int category = colourAnswers[bestCol][bestRow];
			if (colourBonus[bestCol][bestRow] > 0) {
				curB = colourBonus[bestCol][bestRow];

			} else {
				if (parStackPos[category] > 0)
					curB = 0;

			}

			if (parStackPos[category] == 0) {
				runScore += parCatScores[parStackPos[category]]
						* bonusScores[curB];

			} else {
				runScore += parCatScores[parStackPos[category]];

			}

			parBlockStatus[bestCol][bestRow] = 1;

			// Same move-to-front update as selected, applied to parStackPos.
			int val = parStackPos[category];
			for (int i = 0; i < numCategories; i++) {
				if (parStackPos[i] < val)
					parStackPos[i]++;
			}

			parStackPos[category] = 0;
		}

		return runScore;
	}

	/**
	 * Another playout with fixed priorities: first an exposed bonus block at the front of the
	 * stack, then any exposed front block, otherwise the category with the longest unpicked runs
	 * at the tops of the columns, counted over all columns. In each scan, the last qualifying
	 * column wins.
	 */
	int calcGreedy2() {
		int runScore = 0;

		int curB = 0;
		for (int i = 0; i < numCategories; i++) {
			parCatScores[i] = defaultScores[numCategories][i];
		}
		for (;;) {
			int bestCol = -1;
			int bestRow = -1;

			int bestCol2 = -1;

			for (int i = 0; i < colourColumns; i++) {
				for (int j = 0; j < colourRowsTotal; j++) {
					if (parBlockStatus[i][j] == 0) {
						int category = colourAnswers[i][j];

						if (parStackPos[category] == 0) {
							if (colourBonus[i][j] > 0) {
								bestCol2 = i;
								bestRow = j;
							}
						}

						break;
					}
				}
			}

			if (bestCol2 < 0) {
				for (int i = 0; i < colourColumns; i++) {
					for (int j = 0; j < colourRowsTotal; j++) {
						if (parBlockStatus[i][j] == 0) {
							int category = colourAnswers[i][j];

							if (parStackPos[category] == 0) {
								bestCol2 = i;
								bestRow = j;
							}

							break;
						}
					}
				}
			}

			int bestCombo = 0;
			if (bestCol2 < 0) {
				// Example: if category 2 tops two columns with runs of 3 and 1, it counts 4, and
				// the pick goes to the exposed block of the later column.
				for (int i = 0; i < numCategories; i++) {
					int opts = 0;

					int scoreX = 0;
					int bestX = -1;
					int bestY = -1;
					for (int col = 0; col < colourColumns; col++) {
						for (int row = 0; row < colourRowsTotal; row++) {
							if (parBlockStatus[col][row] == 0) {
								if (colourAnswers[col][row] == i) {
									opts++;
									// the exposed block, not one of its run above it
									if (row == 0 || parBlockStatus[col][row - 1] != 0) {
										bestX = col;
										bestY = row;
									}
								} else
									break;
							}
						}
					}

					if (opts > bestCombo) {
						bestCombo = opts;
						scoreX = parCatScores[parStackPos[i]];
						bestCol = bestX;
						bestRow = bestY;
					}

					if (opts == bestCombo) {
						if (parCatScores[parStackPos[i]] > scoreX) {
							bestCombo = opts;
						}
					}

				}

			}
			if (bestCol2 > -1)
				bestCol = bestCol2;
			if (bestCol < 0)
				break;

			int category = colourAnswers[bestCol][bestRow];

			int val = parStackPos[category];
			if (colourBonus[bestCol][bestRow] > 0) {
				curB = colourBonus[bestCol][bestRow];

			} else {
				if (val > 0)
					curB = 0;

			}

			if (parStackPos[category] == 0) {
				runScore += parCatScores[parStackPos[category]]
						* bonusScores[curB];

			} else {
				runScore += parCatScores[parStackPos[category]];

			}

			parBlockStatus[bestCol][bestRow] = 1;

			for (int i = 0; i < numCategories; i++) {
				if (parStackPos[i] < val)
					parStackPos[i]++;
			}

			parStackPos[category] = 0;
		}

		return runScore;
	}

	/**
	 * Category of each move in the most recent playout by calcGreedy4 or calcGreedyRand3;
	 * greedyCMoves holds the column and is filled only by calcGreedy4.
	 */
	int[] greedyMoves;
	int[] greedyCMoves;

	/**
	 * Playout steered by moves. If an exposed block is at the front of the stack it is taken;
	 * otherwise categories are read from moves in order, and drawn at random once the list runs
	 * out, until one has an exposed block. A bonus block of that category may then be taken
	 * instead, each with chance 0.65. It stops when no column has blocks left.
	 */
	int calcGreedy4(int[] moves, Random rand, boolean outMoves) {
		int curB = 0;
		int runScore = 0;
		// index into greedyMoves / greedyCMoves
		int moveCount = 0;
		// index into the given move sequence
		int num = 0;
		for (int i = 0; i < numCategories; i++) {
			parCatScores[i] = defaultScores[numCategories][i];
		}
		for (;;) {
			int bestCol = -1;
			int bestRow = -1;

			int bestCol2 = -1;

			if (bestCol2 < 0) {
				for (int i = 0; i < colourColumns; i++) {
					for (int j = 0; j < colourRowsTotal; j++) {
						if (parBlockStatus[i][j] == 0) {
							int category = colourAnswers[i][j];

							if (parStackPos[category] == 0) {
								bestCol2 = i;
								bestRow = j;
							}

							break;
						}
					}
				}
			}

			// num2 counts columns that still have unpicked blocks. It stays 0 when the first scan
			// found a move, which also skips the bonus switch below.
			int num2 = 0;
			while (bestCol2 < 0) {
				int i = rand.nextInt(numCategories);
				if (num < moves.length) {
					i = moves[num++];
				}

				int bestX = -1, bestY = -1;
				num2 = 0;

				for (int col = 0; col < colourColumns; col++) {
					for (int row = 0; row < colourRowsTotal; row++) {
						if (parBlockStatus[col][row] == 0) {
							num2++;
							if (colourAnswers[col][row] == i) {
								bestX = col;
								bestY = row;
								bestCol2 = bestX;
							}
							break;
						}
					}
				}
				// No column has blocks left, so the board is done.
				if (num2 == 0) {
					break;
				}
				bestCol = bestX;
				bestRow = bestY;
			}

			if (num2 != 0) {
				for (int col = 0; col < colourColumns; col++) {
					for (int row = 0; row < colourRowsTotal; row++) {
						if (parBlockStatus[col][row] == 0) {
							int category = colourAnswers[col][row];
							if (rand.nextDouble() > 0.35)
								if (colourBonus[col][row] > 0) {
									if (colourAnswers[bestCol][bestRow] == category) {
										bestCol2 = col;
										bestCol = bestCol2;
										bestRow = row;
									}
								}

							break;
						}
					}
				}
			}

			if (bestCol2 > -1)
				bestCol = bestCol2;
			if (bestCol < 0)
				break;

			int category = colourAnswers[bestCol][bestRow];

			int val = parStackPos[category];
			if (colourBonus[bestCol][bestRow] > 0) {
				curB = colourBonus[bestCol][bestRow];

			} else {
				if (val > 0)
					curB = 0;

			}

			if (parStackPos[category] == 0) {
				runScore += parCatScores[parStackPos[category]]
						* bonusScores[curB];

			} else {
				runScore += parCatScores[parStackPos[category]];

			}
			// outMoves prints each chosen column and the running score.
			if (outMoves)
				System.out.println(bestCol + "    , " + runScore);
			greedyCMoves[moveCount] = bestCol;
			greedyMoves[moveCount++] = category;

			parBlockStatus[bestCol][bestRow] = 1;

			for (int i = 0; i < numCategories; i++) {
				if (parStackPos[i] < val)
					parStackPos[i]++;
			}

			parStackPos[category] = 0;
		}

		return runScore;
	}

	/**
	 * Random playout: an exposed front bonus block first, then any exposed front block, else a
	 * random exposed block, where the first column with blocks is the default and each later
	 * column replaces it with chance 0.2. Records each move's category in greedyMoves for getPars.
	 */
	int calcGreedyRand3(Random rand) {
		for (int i = 0; i < numCategories; i++) {
			parCatScores[i] = defaultScores[numCategories][i];
		}
		int curB = 0;
		int runScore = 0;
		int num = 0;
		for (;;) {
			int bestCol = -1;
			int bestRow = -1;

			int bestCol2 = -1;

			for (int i = 0; i < colourColumns; i++) {
				for (int j = 0; j < colourRowsTotal; j++) {
					if (parBlockStatus[i][j] == 0) {
						int category = colourAnswers[i][j];

						if (parStackPos[category] == 0 && colourBonus[i][j] > 0) {
							bestCol2 = i;
							bestRow = j;
						}
						break;
					}
				}
			}

			if (bestCol2 < 0) {
				for (int i = 0; i < colourColumns; i++) {
					for (int j = 0; j < colourRowsTotal; j++) {
						if (parBlockStatus[i][j] == 0) {
							int category = colourAnswers[i][j];

							if (parStackPos[category] == 0) {
								bestCol2 = i;
								bestRow = j;
							}
							break;
						}
					}
				}
			}

			if (bestCol2 < 0) {
				int poss = -1, best = -1;
				for (int i = 0; i < colourColumns; i++) {
					for (int j = 0; j < colourRowsTotal; j++) {
						if (parBlockStatus[i][j] == 0) {

							if (poss < 0 || rand.nextFloat() > 0.8) {
								poss = i;
								best = j;
							}

							break;
						}
					}
				}

				bestCol = poss;
				bestRow = best;
			}

			if (bestCol2 > -1)
				bestCol = bestCol2;
			if (bestCol < 0)
				break;

			int category = colourAnswers[bestCol][bestRow];

			int val = parStackPos[category];
			if (colourBonus[bestCol][bestRow] > 0) {
				curB = colourBonus[bestCol][bestRow];

			} else {
				if (val > 0)
					curB = 0;

			}

			if (parStackPos[category] == 0) {
				runScore += parCatScores[parStackPos[category]]
						* bonusScores[curB];

			} else {
				runScore += parCatScores[parStackPos[category]];

			}

			greedyMoves[num++] = category;

			parBlockStatus[bestCol][bestRow] = 1;

			for (int i = 0; i < numCategories; i++) {
				if (parStackPos[i] < val)
					parStackPos[i]++;

			}

			parStackPos[category] = 0;
		}

		return runScore;
	}

	MyTimer averageTimer = new MyTimer();
	double currentTime = System.currentTimeMillis();
	/**
	 * Raw time of the last frame in ms; run uses it to decide on the extra pause.
	 */
	double dt;
	/**
	 * True while every block is picked. updateApp recomputes it each frame, and it makes drawGame
	 * show the table.
	 */
	boolean betweenLevels = false;
	boolean gotTable = false;
	/**
	 * Built-in word grid used when setColours is above 0; setupGame takes only the first
	 * setColours entries of each row.
	 */
	String[][] testAnswers = {
			{ "apple", "pear", "grape", "banana", "apple", "pear", "grape",
					"banana" }, { "apple", "pear", "grape", "banana", "apple", "pear", "grape",
							"banana" }, { "apple", "pear", "grape", "banana", "apple", "pear", "grape",
								"banana" }, { "apple", "pear", "grape", "banana", "apple", "pear", "grape",
									"banana" }, { "apple", "pear", "grape", "banana", "apple", "pear", "grape",
										"banana" }, { "apple", "pear", "grape", "banana", "apple", "pear", "grape",
											"banana" } };

	String[] testCat = { "1", "2", "3", "4", "5", "6" };

	/**
	 * One frame of game logic on the loop thread: queued presses are applied first, a board
	 * requested by a negative status is rebuilt, the timers advance, and betweenLevels is
	 * recomputed from blockStatus.
	 */
	void updateApp() {

		if (justClicked) {
			processGameClicked();
		}
		int i, j;
		if (status < 0) {
			setupGame();

		}

		// dt is measured between successive frames; the first frame measures from object creation.
		double newTime = System.currentTimeMillis();
		this.dt = newTime - currentTime;
		currentTime = newTime;
		update(averageTimer.updateAverage(dt));
		int finished = 1;
		for (i = 0; i < colourColumns; i++) {
			for (j = 0; j < colourRowsTotal; j++) {
				if (blockStatus[i][j] == 0) {
					finished = 0;
				}
			}
		}
		if (finished == 0) {
			betweenLevels = false;
			gotTable = false;
		} else {

			betweenLevels = true;
		}
	}

	/**
	 * Builds the image for one block: the tile for its category (tile 0 when colours are off), its
	 * word when words are on, and the bonus label drawn on top. Word-less, non-bonus tiles are
	 * cached per category in tilesBuffer and shared between blocks.
	 */
	void makeOneTile(int col, int row) {

		int num = colourAnswers[col][row];
		if (!coloursOn) {
			num = 0;
		}
		String label = answers[col][row];
		if (!wordsOn)
			label = "";

		if (row <= colourRowsTotal) {
			if (!wordsOn && colourBonus[col][row] == 0) {
				if (tilesBuffer[num] == null) {
					colourBlock[col][row] = makeTransparentText(new Color(255,
							0, 255), tiles[num], label, colourWidth, colourHeight);
					tilesBuffer[num] = colourBlock[col][row];
				} else {
					colourBlock[col][row] = tilesBuffer[num];
				}
			} else
				colourBlock[col][row] = makeTransparentText(new Color(255, 0,
						255), tiles[num], label, colourWidth, colourHeight);
		}
		// Drawn onto the block's own image, which is never a shared cached one, because bonus
		// blocks skip the cache.
		if (colourBonus[col][row] > 0) {
			colourBlock[col][row].getGraphics().drawImage(
					bonusBlock[colourBonus[col][row]], 0, 0, null);
		}

	}

	/**
	 * Derives all grid and stack geometry from the logical size and board shape. For 960 by 700
	 * with 5 columns and 6 rows: colourWidth 120, colourHeight 85, gridX 30, gridY 42, gridGapY
	 * -21, gridEndX 670 and gridEndY 561, with the stack columns at x 686 and 822.
	 */
	void sizeSetup() {
		colourWidth = APPWIDTH * 3 / 4 / (colourColumns + 1);
		if (colourColumns > 8) {
			colourWidth = APPWIDTH * 13 / ((colourColumns + 1) * 16);
		}
		colourHeight = APPHEIGHT * 85 / 100 / (colourRows + 1);
		// Tiles are at most 2.5 times as wide as they are tall, and never taller than they are
		// wide.
		if (colourWidth > colourHeight * 5 / 2) {
			colourWidth = colourHeight * 5 / 2;
		}

		// colourWidthStart, taken on level 1, spaces the Level and Total texts in drawScore.
		if (gameNumber == 1)
			colourWidthStart = colourWidth;
		if (colourWidth < colourHeight)
			colourHeight = colourWidth;

		stackWidth = colourWidth;

		if (stackWidth < APPWIDTH / 16)
			stackWidth = APPWIDTH / 16;

		gridX = colourWidth / 4;
		gridY = colourHeight / 2;
		gridGapX = colourWidth / 16;
		gridGapY = -colourHeight * 1 / 4;
		gridEndX = gridX + (colourWidth + 2) * colourColumns + gridX;
		gridEndY = gridY + colourHeight * colourRows + gridGapY + gridX;
		stackGap = APPWIDTH - gridEndX - stackWidth * 2;
		stackStartX1 = gridEndX + stackGap / 3;
		stackStartX2 = gridEndX + stackWidth + stackGap / 3 + stackGap / 3;
		stackHeight = APPHEIGHT / 11;
		if (stackWidth > stackHeight * 5 / 3)
			stackWidth = stackHeight * 5 / 3;

		stackGapY = APPHEIGHT / 9;
		stackStartY = colourHeight * 3 / 4 + logoHeight;

	}

	/**
	 * Applies the level progression for test words: one more column at levels 20, 40 and 60; bonus
	 * blocks from level 3, a second bonus level from 8 and two blocks of each from 15; four
	 * categories from 5 and five from 25. Every bonusRounds-th level is a timed round with three
	 * categories, five 2x blocks and only the visible rows. The layout generator is reseeded from
	 * gameNumber, so a level number deals the same layout for the same words.
	 */
	void setGameDetails() {
		gameTimer = 0;

		if (setColours > 0) {
			int num = 0;
			if (gameNumber >= 20) {
				num = 1;

			}
			if (gameNumber >= 40) {
				num = 2;
			}
			if (gameNumber >= 60) {
				num = 3;
			}
			colourColumns = colourColumnsStart + num;
			colourWidth = colourColumnsStart * colourWidthStart / colourColumns;
			if (gameNumber >= 3) {
				maxBonus = 1;
				numBonus = 1;
			}
			if (gameNumber >= 8) {
				maxBonus = 2;

			}
			if (gameNumber >= 5) {
				setColours = 4;

			}

			if (gameNumber >= 25) {
				setColours = 5;
			}
			if (gameNumber >= 15) {
				numBonus = 2;
			}
			bonusGame = false;
			if (gameNumber % bonusRounds == 0) {
				setColours = 3;
				maxBonus = 1;
				numBonus = 5;

				// Example: level 10 gets 15 s, level 30 gets 13 s, and from level 80 on it is 8 s.
				gameTimer = Math.max(8, bonusTimer - gameNumber
						/ bonusRounds);
				colourRowsTotal = colourRows;

				bonusGame = true;
			}

			if (gameNumber % bonusRounds == 1) {
				roundScore = 0;
			}

		}

		getRand = new Random(gameNumber);
	}

	/**
	 * Makes the two score images for stack position i from its current catScores value: a
	 * 200-px-wide transparent one for the flying label and one on the panel background for the
	 * stack column.
	 */
	void makeScoreTile(int i) {
		String label = "" + catScores[i];
		int width = 200;
		int height = width * colourHeight / colourWidth;

		catScoreBlockTrans[i] = makeTransparentText(new Color(255, 0, 255),
				null, label, width, height);

		catScoreBlock[i] = makeTransparentText(new Color(255, 0, 255),
				bgImage[4], label, stackWidth, stackHeight);
	}

	void makeScoreTiles() {

		for (int i = 0; i < numCategories; i++) {
			makeScoreTile(i);
		}
	}

	/**
	 * Image per block; only rows near the visible window are built, by setupGame and by selected
	 * as the column scrolls.
	 */
	BufferedImage[][] colourBlock;
	BufferedImage[] catBlock;
	BufferedImage[] catScoreBlock, catScoreBlockTrans;
	Thread solveThread;

	/**
	 * Rebuilds everything for the current gameNumber: stops the solver, sizes the board, deals
	 * words, places bonus blocks, resets the stack, starts a new solver and builds the images.
	 */
	synchronized void setupGame() {

		// The solver reads the board arrays replaced below, so it must have returned first.
		if (solveThread != null) {
			stopCalcs();
		}

		colourColumns = colourColumnsStart;
		colourRows = 6;
		// Boards grow by one hidden row every two levels, up to 32 rows: level 1 has 6 and level
		// 10 has 11.
		colourRowsTotal = Math.min(32, colourRows + gameNumber / 2);
		setGameDetails();

		setup();

		sizeSetup();
		String[][] answs;
		if (setColours > 0) {
			answs = testAnswers;
		} else {
			answs = gameConnect.answers;
		}
		answers = new String[colourColumns][colourRowsTotal];

		colours = new int[colourColumns][colourRowsTotal + 1];

		colourAnswers = new int[colourColumns][colourRowsTotal];
		colourBonus = new int[colourColumns][colourRowsTotal];
		colourScores = new int[colourColumns][colourRowsTotal];

		int count = 0;

		String words[] = new String[1024];
		int codes[] = new int[1024];

		// With test words each of the six rows contributes its first setColours words, e.g. apple,
		// pear and grape with codes 0 to 2, for 18 entries in all; the index j becomes the
		// category code.
		for (int i = 0; i < answs.length; i++) {
			int max = answs[i].length;

			if (setColours > 0)
				max = setColours;

			for (int j = 0; j < max; j++) {
				if (answs[i][j] != null && answs[i][j].trim().length() > 0) {
					words[count] = answs[i][j];
					codes[count] = j;
					count++;
				}

			}
		}

		answers = new String[colourColumns][colourRowsTotal];

		colours = new int[colourColumns][colourRowsTotal + 1];

		colourAnswers = new int[colourColumns][colourRowsTotal];

		// 200 random swaps shuffle the word list using the level-seeded generator.
		for (int cnt = 0; cnt < 200; cnt++) {
			int v1 = (int) (getRand.nextDouble() * count);
			int v2 = (int) (getRand.nextDouble() * count);
			int t1 = codes[v1];
			String s1 = words[v1];

			words[v1] = words[v2];
			codes[v1] = codes[v2];
			words[v2] = s1;
			codes[v2] = t1;

		}

		// Places numBonus blocks for each level from 1 to maxBonus in the upper three quarters of
		// the board, or before level 10 within the first colourRows - 1 rows. A draw that hits a
		// block already holding a bonus is not counted, so another is made; that block still takes
		// the new level.
		if (maxBonus > 0) {
			for (int i = 0; i < maxBonus; i++) {

				for (int j = 0; j < numBonus; j++) {
					int col = getRand.nextInt(colourColumns);
					int row = getRand
							.nextInt(colourRowsTotal - colourRowsTotal / 4);
					if (gameNumber < 10) {
						row = getRand.nextInt(colourRows - 1);
					}
					if (colourBonus[col][row] != 0) {
						j--;
					}
					colourBonus[col][row] = i + 1;
				}
			}
		}

		// Fills the board column by column from the shuffled list; when the list runs out it is
		// reshuffled and restarted, so 30 blocks from 18 words use the list once and then 12
		// entries of a new order.
		int filled = 0;
		for (int i = 0; i < colourColumns; i++) {
			for (int j = 0; j < colourRowsTotal; j++) {
				answers[i][j] = words[filled];
				colourAnswers[i][j] = codes[filled];
				filled++;
				if (filled >= count) {
					filled = 0;

					for (int cnt = 0; cnt < 200; cnt++) {
						int v1 = (int) (getRand.nextDouble() * count);
						int v2 = (int) (getRand.nextDouble() * count);
						int t1 = codes[v1];
						String s1 = words[v1];

						words[v1] = words[v2];
						codes[v1] = codes[v2];
						words[v2] = s1;
						codes[v2] = t1;

					}
				}

				colours[i][j] = 0;
				colours[i][colourRows] = -1;

			}
		}

		// Reorder pass with up to a quarter of the block count as attempts (7 for 5 by 6). Each
		// takes a random column and rows num2 and num3, with num3 at or below num2, and swaps
		// block num2 + 1 with block num3 unless block num2 + 1 already matches the block above or
		// below it.
		int numOp = colourColumns * colourRowsTotal / 4;

		for (int i = 0; i < numOp; i++) {
			int num1 = getRand.nextInt(colourColumns);

			int num2 = getRand.nextInt(colourRowsTotal - 2);

			int num3 = getRand.nextInt(colourRowsTotal - num2) + num2;

			int j = num2;
			if (colourAnswers[num1][j] == colourAnswers[num1][j + 1]
					|| colourAnswers[num1][j + 1] == colourAnswers[num1][j + 2])
				continue;

			j = j + 1;
			String s = answers[num1][j];
			int p = colourAnswers[num1][j];
			answers[num1][j] = answers[num1][num3];
			colourAnswers[num1][j] = colourAnswers[num1][num3];
			answers[num1][num3] = s;
			colourAnswers[num1][num3] = p;
		}

		// Counts the categories that have a non-blank label and a non-blank word in the first row;
		// test mode then overrides the count with setColours.
		numCategories = categoryText.length;
		for (int i = 0; i < categoryText.length; i++) {
			if (categoryText[i].trim().length() < 1)
				numCategories--;
			else if (answs[0].length <= i || answs[0][i].trim().length() < 1)
				numCategories--;
		}

		if (setColours > 0) {
			numCategories = setColours;
			coloursOn = true;
			wordsOn = false;
		}
		// setupStack resets blockStatus and the stack; setPars then starts the solver on the fresh
		// board.
		setupStack();
		setPars();

		colourBlock = new BufferedImage[colourColumns][colourRowsTotal];
		catBlock = new BufferedImage[numCategories];
		catScoreBlock = new BufferedImage[numCategories];
		catScoreBlockTrans = new BufferedImage[numCategories];

		// button locations
		int buttonS = APPHEIGHT - gridEndY;
		// Example: 700 - 561 = 139 is capped at (120 + 30) / 3 = 50. The button images are made
		// only once, so buttonSize keeps the size from the first board.
		if (buttonS > (colourWidth + gridX) / 3)
			buttonS = (colourWidth + gridX) / 3;

		if (buttonI == null) {
			buttonI = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "button.png"), "", buttonS, buttonS);
		}

		if (buttonI2 == null) {
			buttonI2 = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "button2.png"), "", buttonS, buttonS);
			buttonSize = buttonS;
		}
		buttonY = gridEndY + (APPHEIGHT - gridEndY - buttonSize) / 2;

		if (restartI == null)
			restartI = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "restart.png"), "", buttonSize,
					buttonSize);
		if (plus1 == null)
			plus1 = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "plus1.png"), "", buttonSize, buttonSize);
		if (plus10 == null)
			plus10 = makeColorTransparent(new Color(255, 0, 255),
					loadImage(dirname + "plus10.png"), "", buttonSize,
					buttonSize);

		bonusBlock = new BufferedImage[maxBonus + 1];
		downImage = makeColorTransparent(new Color(255, 0, 255), downImageFile,
				"", colourWidth, colourHeight);
		highLight = makeColorTransparent(new Color(255, 0, 255), highFile, "",
				colourWidth - 4, colourHeight + gridGapY / colourRows);

		// Labels 1x, 2x, 3x and so on from bonusScores, one for each bonus level in use.
		for (int i = 0; i < maxBonus + 1; i++) {
			String label = "" + bonusScores[i] + "x";
			bonusBlock[i] = makeTransparentText(new Color(255, 0, 255), null,
					label, colourWidth, colourHeight, bonusColour);
		}

		makeScoreTiles();
		for (int i = 0; i < numCategories; i++) {
			int num = i;
			if (!coloursOn) {
				num = 1;
			}
			String label = categoryText[i];
			if (!wordsOn)
				label = "";

			catBlock[i] = makeTransparentText(new Color(255, 0, 255),
					tiles[num], label, stackWidth, stackHeight);
		}
		// Cleared so that word-less tiles are rebuilt at this board's tile size.
		tilesBuffer = new BufferedImage[6];

		// Builds the visible rows plus one more below them, which slides in when the column
		// scrolls.
		for (int i = 0; i < colourColumns; i++) {
			for (int j = 0; j < colourRows + 1; j++) {
				if (j >= colourRowsTotal)
					break;
				makeOneTile(i, j);
			}

		}

		status = 1;
		started = true;
		// Server words log with the server name; test words pass null.
		if (setColours == 0) {
			logger = new Logger(textPin, nameEntry, serverName);
		} else {
			logger = new Logger(textPin, nameEntry, null);
		}
		logger.logMessage("COLOURS START!");
	}

	public void destroy() {
		shutDown();
	}

	/**
	 * Reads the end message line, then keeps lines longer than two characters as words until the
	 * input ends.
	 */
	void getData(BufferedReader read) throws IOException {
		allWords = new String[255];

		endMessage = read.readLine();
		String inp = read.readLine();
		int count = 0;
		// At most 254 words are kept, so the null entry that ends the list still fits.
		while (inp != null && count < allWords.length - 1) {
			if (inp.length() > 2) {
				allWords[count++] = inp;
			}
			inp = read.readLine();
		}
		allWords[count++] = null;

	}

	public void mouseReleased(MouseEvent event) {
	}

	/**
	 * Fresh solver state: every block unpicked and stack positions 0, 1, 2 and so on in category
	 * order, as on the real board at the start.
	 */
	void resetParCount() {
		parBlockStatus = new double[colourColumns][colourRowsTotal];
		for (int i = 0; i < colourColumns; i++) {

			for (int j = 0; j < colourRowsTotal; j++) {
				parBlockStatus[i][j] = 0;
			}
		}
		parStackPos = new int[numCategories];
		for (int j = 0; j < numCategories; j++) {
			parStackPos[j] = j;
		}
	}

	/**
	 * Clears the targets, so drawScore shows bare ≥ signs until the solver fills them, and runs
	 * getPars on its own thread.
	 */
	void setPars() {

		bestScore = 0;
		worstScore = 0;
		greedyScore = 0;

		resetParCount();

		Runnable p = new Runnable() {
			public void run() {
				try {
					getPars();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};

		solveThread = new Thread(p);
		// Set before the thread runs, so a stopCalcs that comes first still waits for it.
		calcRunning = true;
		solveThread.start();
	}

	/**
	 * Solver copies of blockStatus and stackPos; the playouts change only these, never the board
	 * on screen.
	 */
	double[][] parBlockStatus;
	int[] parStackPos;

	/**
	 * calcRunning is true from setPars until getPars returns, and calcStop asks getPars to return
	 * early; both are read across threads, hence volatile.
	 */
	volatile boolean calcRunning = false, calcStop = false;

	/**
	 * Blocks the caller until the solver has returned, then clears calcStop so the next solver is
	 * not stopped at once. calcStop is checked only inside the two search loops, so a stop during
	 * the final playouts waits for them to finish.
	 */
	public void stopCalcs() {
		calcStop = true;

		while (calcRunning) {
			try {
				Thread.sleep(5);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		calcStop = false;
	}

	/**
	 * Category sequence of the best random playout; it drives the level-1 hint and the levelMoves
	 * check in selected.
	 */
	int[] bestGreedyMoves;

	// estimates the par scores with randomised greedy searches; runs on the
	// solver thread and stops early when calcStop is set
	void getPars() {
		calcRunning = true;

		int best = 0;
		int worst = (1 << 30);
		// Fixed seed, so a given board always gets the same targets.
		Random rand = new Random(1L);
		greedyMoves = new int[colourColumns * colourRowsTotal];
		greedyCMoves = new int[colourColumns * colourRowsTotal];
		levelMoves = 0;

		// Phase 1: 45 hill climbs. Each starts from a random move list half as long as the board,
		// with no category twice in a row, then tries up to 900 variants made by a few swaps. A
		// variant is kept only if it scores strictly more, and a climb gives up after 33 misses in
		// a row.
		for (int i = 0; i < 45; i++) {
			int mlen = colourColumns * colourRowsTotal / 2;
			int[] moves = new int[mlen];
			for (int k = 0; k < mlen; k++) {
				moves[k] = rand.nextInt(numCategories);
				while (k > 0 && moves[k] == moves[k - 1])
					moves[k] = rand.nextInt(numCategories);
			}

			resetParCount();
			int g = calcGreedy4(moves, rand, false);
			resetParCount();

			int fails = 0;
			for (int i2 = 0; i2 < 900; i2++) {
				int moves2[] = new int[mlen];

				for (int k = 0; k < mlen; k++) {
					moves2[k] = moves[k];
				}
				for (int k = 0; k < rand.nextInt(5) + 1; k++) {
					int p1 = rand.nextInt(mlen - 1);
					int p2 = rand.nextInt(mlen - 1);
					moves2[p1] = moves[p2];
					moves2[p2] = moves[p1];
				}
				resetParCount();
				int g2 = calcGreedy4(moves2, rand, false);
				resetParCount();
				if (g2 > g) {
					g = g2;
					moves = moves2;

					fails = 0;
				} else {
					fails++;
				}
				if (fails > 32) {
					break;
				}
				if (calcStop) {
					calcRunning = false;
					return;
				}
			}
			// best and worst collect the climbed results across all climbs.
			best = Math.max(best, g);
			worst = Math.min(worst, g);
		}

		// Phase 2: 500 random playouts; one that equals or beats the best so far becomes
		// bestGreedyMoves.
		for (int i = 0; i < 500; i++) {
			int g2 = calcGreedyRand3(rand);
			resetParCount();
			if (g2 >= best) {
				bestGreedyMoves = new int[greedyMoves.length];
				for (int k = 0; k < greedyMoves.length; k++) {
					bestGreedyMoves[k] = greedyMoves[k];
				}
			}
			if (calcStop) {
				calcRunning = false;
				return;

			}

			best = Math.max(best, g2);
			worst = Math.min(worst, g2);
		}

		// Phase 3: the two fixed playouts give greedyScore, and A is the better of the search and
		// greedy results.
		bestScore = best;

		greedyScore = calcGreedy();
		resetParCount();

		int g2 = calcGreedy2();
		greedyScore = Math.max(greedyScore, g2);

		resetParCount();
		bestScore = Math.max(best, greedyScore);

		// Keeps the thresholds apart: if the search beat greedy by less than 10, B drops by 10,
		// and C is at most 10 below B. Example: search 1200 and greedy 1195 give A 1200, B 1185
		// and C at most 1175.
		if (best < greedyScore + 10) {
			greedyScore -= 10;
		}
		worstScore = Math.min(worst, greedyScore - 10);

		calcRunning = false;
	}

	/**
	 * Retries every 2010 ms, with no limit, until a download succeeds.
	 */
	boolean getFromServer(String pin) {
		while (!getFromServerRetry(pin)) {

			try {
				Thread.sleep(2010);
			} catch (InterruptedException e) {
			}
		}
		return true;
	}

	/**
	 * Fetches the word file for the key as ISO-8859-1 text. It counts only if the first line is
	 * ColoursClient, after which getData reads the rest; any error is printed and reported as
	 * false.
	 */
	boolean getFromServerRetry(String inPin) {
		try {
			URLConnection connection = new URL(
					"http://www.colours-game.example/gamedata/" + inPin
							+ "data.txt").openConnection();
			connection.setDoInput(true);
			connection.setUseCaches(false);
			try (InputStreamReader isr = new InputStreamReader(
					connection.getInputStream(), "ISO-8859-1")) {
				BufferedReader read = new BufferedReader(isr);
				if (!read.readLine().equals("ColoursClient")) {
					return false;
				}
				getData(read);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Draws the frame back to front: backgrounds, blocks, flying score labels, the stack, the
	 * table when the board is done, a 70 percent panel over the grid's bottom strip, the button
	 * bar and the score texts.
	 */
	public void drawGame(Graphics g) {

		// do simple fill with distant objects
		g.drawImage(bgImage[1], 0, 0, gridEndX, gridEndY, null);
		g.drawImage(bgImage[2], gridEndX, 0, APPWIDTH - gridEndX, APPHEIGHT,
				null);

		if (status > 0) {
			drawGrid(g);
			drawGridScores(g);
			drawStack(g);

			if (betweenLevels)
				drawTable(g);
		}

		int panelTop = gridGapY + colourHeight * colourRows + gridX;

		Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.7f));

		g2.drawImage(bgImage[5], 0, panelTop, gridEndX, gridEndY - panelTop,
				null);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				1.0f));

		// Consumes the flag raised by restartNow(words, flag).
		if (restart) {
			restart = false;
			selected = -1;
			restartNow();
		}

		g.drawImage(bgImage[3], 0, gridEndY, gridEndX, APPHEIGHT - gridEndY,
				null);
		int buttonSpace = APPHEIGHT - gridEndY;
		if (setColours > 0) {
			// Before the first pick, the two skip buttons are drawn with buttonI2 and restartOn is
			// cleared; after it they use buttonI, matching when processGameClicked accepts them.
			if (score == 0) {
				restartOn = false;
				g.drawImage(buttonI2, buttonSize, buttonY, null);
				g.drawImage(buttonI2, buttonSize * 2, buttonY, null);
			} else {

				g.drawImage(buttonI, buttonSize, buttonY, null);
				g.drawImage(buttonI, buttonSize * 2, buttonY, null);

			}

			// The restart button shows buttonI2 while armed.
			if (restartOn) {
				g.drawImage(buttonI2, 0, buttonY, null);
			} else {
				g.drawImage(buttonI, 0, buttonY, null);
			}

			g.drawImage(restartI, 0, buttonY, null);
			g.drawImage(plus1, buttonSize, buttonY, null);
			g.drawImage(plus10, buttonSize + buttonSize, buttonY, null);
		}
		if (status == 2) {
			drawWon();
		}

		drawScore();

	}

	/**
	 * Creates the per-category and per-column arrays for the new board, puts every category at its
	 * own index in the stack, then resets scores and blocks.
	 */
	void setupStack() {
		catScores = new int[numCategories];
		parCatScores = new int[numCategories];
		stackPos = new int[numCategories];
		stackPosY = new int[numCategories];
		yarrows = new int[colourColumns];
		columnOffsets = new int[colourColumns];
		columnOffsetsAdd = new int[colourColumns];
		columnMove = new int[colourColumns]; // column scroll offset while moving
		for (int i = 0; i < numCategories; i++) {
			stackPos[i] = i;
		}

		resetScores();
		restartGame();
	}

	/**
	 * Restores the unmultiplied scores for the current category count, which also removes any
	 * bonus multiplier from the front score.
	 */
	void resetScores() {

		for (int i = 0; i < numCategories; i++) {
			catScores[i] = defaultScores[numCategories][i];
		}
	}

	/**
	 * Draws the category blocks at their stack positions and the score blocks beside them. Each
	 * category block glides toward its target row by at most 1.5 times speed per frame, so changes
	 * of order animate; a stored y of 0 means not yet placed, and the block jumps straight to its
	 * target.
	 */
	void drawStack(Graphics g) {

		// draw stack positions of changing colours
		{

			for (int i = 0; i < numCategories; i++) {
				int x = stackStartX1;
				int y = stackPos[i] * stackGapY + stackStartY;
				if (stackPosY[i] == 0)
					stackPosY[i] = y;
				int diff = Math.abs(y - stackPosY[i]);

				if (diff > speed * 3 / 2)
					diff = (int) (speed * 3 / 2);

				if (y > stackPosY[i]) {
					stackPosY[i] += diff;
				}
				if (y < stackPosY[i]) {
					stackPosY[i] -= diff;
				}

				y = stackPosY[i];
				g.drawImage(catBlock[i], x, y, null);
				x = stackStartX2;
				y = i * stackGapY + stackStartY;

				g.drawImage(catScoreBlock[i], x, y, null);

				// Fades the old front score image out over the new one; at speed 4 each step is
				// 1/64, so the 0.35 fade lasts about 23 frames.
				if (swapScoreTime > 0 && i == 0) {
					float alpha = (float) ((swapScoreTimeTake - swapScoreTime) / swapScoreTimeTake);

					swapScoreTime += speed / 256;
					if (swapScoreTime > swapScoreTimeTake)
						swapScoreTime = 0;
					Graphics2D g2 = (Graphics2D) g;

					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, alpha));

					g2.drawImage(lastScoreBlock, x, y, null);
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 1.0f));
				}

			}

		}
	}

	/**
	 * columnOffsets is the first visible row of each column, columnMove the scroll in pixels
	 * (negative while moving, 0 at rest), and columnOffsetsAdd the offset at the last pick.
	 */
	int[] columnOffsets, columnMove, columnOffsetsAdd;

	/**
	 * Draws each column's visible blocks, the arrow above the first block in play, the hover and
	 * hint highlights and the shrink of picked blocks, and advances column scrolls.
	 */
	void drawGrid(Graphics g) {

		for (int i = 0; i < colourColumns; i++) {
			int x = gridGapX * i / colourColumns + colourWidth * i + gridX;
			int y = APPHEIGHT * 2;
			int offsetY = 0;

			// While scrolling, the whole column is shifted up by columnMove, which grows by speed
			// times 2 px per frame; once past one block height, the offset advances and the column
			// is drawn at rest.
			if (columnMove[i] < 0) {
				offsetY = columnMove[i];
				columnMove[i] -= speed * 4 / 2;
				if (columnMove[i] < -colourHeight) {
					columnMove[i] = 0;
					columnOffsets[i]++;
					offsetY = 0;
				}
			}

			// the arrow points at the first block still in play
			for (int j = 0; j < colourRows; j++) {

				int row = columnOffsets[i] + j;
				int rowY = gridGapY * j / colourRows + colourHeight * j + gridX;
				// The arrow is placed by the first visible row whose status is below 312, or by
				// the top row while the column scrolls.
				if (blockStatus[i][row] < 312 || columnMove[i] < 0) {
					y = rowY;
					break;
				}
			}

			// The arrow glides toward its target by at most 1.5 times speed per frame.
			int arrowY = y - colourHeight;
			int diff = Math.abs(arrowY - yarrows[i]);

			if (diff > speed * 3 / 2)
				diff = (int) speed * 3 / 2;

			if (arrowY > yarrows[i]) {
				yarrows[i] += diff;
			}
			if (arrowY < yarrows[i]) {
				yarrows[i] -= diff;

			}

			g.drawImage(downImage, x, yarrows[i], null);
			int yTop = APPHEIGHT * 2;
			for (int j = 0; j < colourRows + 1; j++) {
				int row = columnOffsets[i] + j;
				y = gridGapY * j / colourRows + colourHeight * j + gridX
						+ offsetY;
				if (row >= colourRowsTotal)
					break;
				if (blockStatus[i][row] == 0) {

					// eqt is the scroll distance so far, so the row below the view shows only its
					// top eqt - 8 px and seems to rise in; a scroll of 40 px shows 32 px.
					int eqt = -columnMove[i];
					int xx = x;
					// Crates are nudged right by 0 to 4 px, fixed per level, row and column; level
					// 1, row 0, column 0 gives 97 mod 5 = 2. x is restored below.
					if (cratesOn)
						x += (gameNumber * 97 + row * 27 + i) % 5;
					if (j < colourRows)
						g.drawImage(colourBlock[i][row], x, y, null);
					else {// part draw row below so falls in
						if (eqt > 0) {
							eqt = eqt - 8;
							g.drawImage(colourBlock[i][row], x, y, x
									+ colourWidth, y + eqt, 0, 0, colourWidth,
									eqt, null);
						}
					}

					Graphics2D g2 = (Graphics2D) g;
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 0.7f));

					// yTop stays beyond the screen until the column's first in-play or
					// still-animating block is drawn, so at most one block per column gets the
					// hover highlight.
					if (selectedCol == i && yTop > APPHEIGHT)
						g2.drawImage(highLight, x, y, null);
					// show best moves in first example
					if (greedyScore > 0 && setColours > 0 && gameNumber == 1
							&& levelMoves >= 0 && bestGreedyMoves != null
							&& bestGreedyMoves[levelMoves] == colourAnswers[i][row]
							&& (j == 0 || (blockStatus[i][row - 1] > 0 && blockStatus[i][row] == 0))
							&& (totalTime % 600) > 300) {
						// Blinks 300 ms on and 300 ms off, on exposed blocks matching the next
						// move of bestGreedyMoves, while the player still follows the sequence.
						g2.drawImage(highLight, x, y, null);
					}
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 1.0f));

					if (yTop > APPHEIGHT)
						yTop = y;
					// At rest the arrow snaps to just above the top block in play instead of
					// gliding.
					if (columnMove[i] == 0 && j == 0) {
						yarrows[i] = y - colourHeight;

					}
					x = xx;

				}

				// A picked block shrinks toward its centre on a quarter cosine: at status 128
				// scoreTime is 74, so a 120 px tile is drawn 34 px narrower. It reaches zero size
				// at status 256 and is no longer drawn from 512.
				if (blockStatus[i][row] > 0 && blockStatus[i][row] < 1024) {

					double time = blockStatus[i][row];

					// shrink the picked block away
					double scaleF = time / 256;
					double angle = scaleF * 3.1415 / 2;
					if (angle > 1.57075)
						angle = 1.57075;

					double len = 1 - Math.cos(angle);

					len = len * 256;

					if (len < 0)
						len = 0;
					int scoreTime = (int) len;
					int offset = scoreTime * colourWidth / 256;
					int shrinkY = scoreTime * colourHeight / 256;

					if (time < 512) {
						g.drawImage(colourBlock[i][row], x + offset / 2, y
								+ shrinkY / 2, colourWidth - offset,
								colourHeight - shrinkY, null);
					}

					// Past 512 the status grows faster, so it soon leaves the animated range.
					if (time > 512) {
						blockStatus[i][row] += speed * 2;
					}

					if (yTop > APPHEIGHT)
						yTop = y;
				}
			}
		}
	}

	/**
	 * Advances every picked block's status by 4 times speed per frame, then draws the flying score
	 * label for recent picks at the row they held when picked.
	 */
	void drawGridScores(Graphics g) {
		for (int i = 0; i < colourColumns; i++) {

			for (int k = 0; k < colourRowsTotal; k++) {
				// draw new score if flying
				if (blockStatus[i][k] > 0) {
					blockStatus[i][k] += speed * 4;
				}
			}
		}
		for (int i = 0; i < colourColumns; i++) {
			int x = gridGapX * i / colourColumns + colourWidth * i + gridX;
			int y = APPHEIGHT * 2;

			int offset = columnOffsetsAdd[i];
			for (int j = 0; j < colourRows; j++) {

				y = gridGapY * j / colourRows + colourHeight * j + gridX;

				// score management
				double time = blockStatus[i][j + offset];
				// Front picks (label 0) start at normal size, swell on a quarter cosine to double
				// size at status 256, then shrink to nothing by 768. Other picks start at double
				// size and shrink to nothing by 512, after which the status is pushed far out of
				// range.
				if (time > 0 && time < 768) {

					double scaleF = time / 512;
					double angle = scaleF * 3.1415 / 2;
					double len = 1 - Math.cos(angle);

					len = len * 256;

					int scoreTime = (int) len;
					int width = scoreTime * colourWidth / 256;
					int height = scoreTime * colourHeight / 256;

					int label = colourScores[i][j + offset];

					if (label >= 0) {

						time = blockStatus[i][j + offset];

						scaleF = time / 128;
						angle = scaleF * 3.1415 / 2;
						len = 1 - Math.cos(angle);

						len = len * 128;

						if (time > 256)
							len = 512 - time;

						if (label > 0) {
							len = (512 - time) - 256;
							if (time > 512) {
								blockStatus[i][j + offset] += speed
										* 1024
										* 4;
								len = -256;
							}
						}
						if (len < -256)
							len = -256;

						scoreTime = (int) len;
						width = scoreTime * colourWidth / 256;
						height = scoreTime * colourHeight / 256;

						// catScoreBlockTrans[label] shows the score of the stack position the
						// block was picked from, scaled about the block's centre.
						g.drawImage(catScoreBlockTrans[label], x - width / 2, y
								- height / 2, colourWidth + width, colourHeight
								+ height, null);
					}

				}
			}
		}
	}

	/**
	 * Starts the end-of-board table: requests the table for this key, level and colour mode (0
	 * with colours, 1 without), resets the table animation and turns unused round time into points
	 * at 200 per second, so 4.5 s adds 900.
	 */
	void tableStart() {

		int tableType = 1;
		if (coloursOn)
			tableType = 0;

		tableR.getTable(textPin, gameNumber, tableType);
		tableStatus = 0;
		nextPos = -0.5f;

		tableY = -APPHEIGHT;
		if (gameTimer > 0) {
			score += (int) (gameTimer * 200);
			// A tiny remainder lets the next update reach endGame, which stops the looping sound.
			gameTimer = 0.0001;
		}

	}

	TableReader tableR;
	/**
	 * Table steps: 0 waiting for the table, 1 table shown, 2 typing a name, 3 waiting for the
	 * table after sending, 4 updated table shown, 5 no entry.
	 */
	int tableStatus = 0;
	int tableSize = 10;
	int[] tableScores = new int[tableSize];
	Font globalFont;
	String[][] tableNames;

	boolean bonusGame = false;
	/**
	 * In a timed round the table gets roundScore when true and totalScore when false.
	 */
	boolean roundMode = true;
	/**
	 * Vertical offset of the sliding table, from -APPHEIGHT up to 0.
	 */
	int tableY = 0;

	/**
	 * Polls the table reader; until text has arrived it returns without changing state, so
	 * drawTable calls it every frame. The text is read as alternating name and score lines for up
	 * to tableSize rows; scores get thousands separators, and a score that does not parse stays as
	 * text with 0 as its value.
	 */
	void setupTable2() {
		// Only a first request resets the slide; after a name is sent, the table stays where it
		// is.
		if (tableStatus < 1)
			tableY = -APPHEIGHT;

		String read = tableR.getText();

		if (read == null)
			return;
		tableNames = new String[tableSize][2];
		tableScores = new int[tableSize];
		Scanner scan = new Scanner(read);
		scan.useDelimiter("\n");

		for (int i = 0; i < tableSize && scan.hasNext(); i++) {

			tableNames[i][0] = scan.next();
			if (!scan.hasNext())
				break;
			tableNames[i][1] = scan.next();

			try {
				tableScores[i] = Integer.parseInt(tableNames[i][1]);
				tableNames[i][1] = myFormatter.format(tableScores[i]);
			} catch (Exception e) {
			}
		}

		betweenLevels = true;
		tableR.gotText();

		// Step 0 becomes 1 and step 3 becomes 4.
		tableStatus++;

	}

	/**
	 * Advances the table steps once per frame. After the first table arrives, a known name is sent
	 * at once; otherwise the player is asked for a name only if the score would reach the table.
	 * The bar is the tenth score, which is 0 while fewer than ten rows exist, so then any score
	 * qualifies.
	 */
	void setupTable() {
		if (tableStatus == 0 || tableStatus == 3) {
			setupTable2();
			return;
		}

		int tScore = score;
		// A timed round is ranked by the round or overall total instead of this board's score.
		if (bonusGame) {
			tScore = totalScore;
			if (roundMode)
				tScore = roundScore;
		}

		if (tableStatus == 1) {

			if (nameEntry.length() > 0) {
				sendName();
				if (tScore < tableScores[tableSize - 1]) {
					tableStatus = 5;
				}
			} else {
				if (tScore >= tableScores[tableSize - 1]) {
					textIn = "";
					tableStatus = 2;
				} else {
					tableStatus = 5;
				}
			}
		}
	}

	/**
	 * Posts the score under nameEntry and requests the table again, which setupTable2 picks up in
	 * step 3.
	 */
	void sendName() {
		int tableType = 1;
		if (coloursOn)
			tableType = 0;

		int tScore = score;
		if (bonusGame) {
			tScore = totalScore;
			if (roundMode)
				tScore = roundScore;
		}

		tableR.setTable(textPin, gameNumber, tableType, nameEntry, tScore);
		tableR.getTable(textPin, gameNumber, tableType);

		tableStatus = 3;
	}

	/**
	 * Opacity of the next-board image; tableStart sets it to -0.5 so the image stays hidden at
	 * first.
	 */
	float nextPos = 0;
	String textIn = "";

	/**
	 * Draws the between-boards overlay: the fading next image, then, once the table has arrived, a
	 * sliding panel with the level label, up to tableSize rows and, in step 2, the name box with a
	 * blinking cursor.
	 */
	void drawTable(Graphics g) {

		setupTable();
		Graphics2D g2 = (Graphics2D) g;

		// The image fades in by speed/1000 per frame, pauses while a name is typed, and speeds up
		// to speed/250 after sending; at speed 4 the start at -0.5 keeps it invisible for 125
		// frames.
		if (tableStatus < 3) {
			if (tableStatus < 2) {
				nextPos += speed / 1000;
			}
		} else
			nextPos += speed / 250;

		if (nextPos > 1)
			nextPos = 1;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				Math.max(0, nextPos)));
		g2.drawImage(nextImage, gridEndX / 2 - 48, gridEndY / 2 - 48, null);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				1.0f));
		if (tableStatus < 1)
			return;

		int x = gridX;
		int y = gridY / 2;
		// draw table slide down

		if (tableNames != null) {
			tableY += speed * 3;
		}
		if (tableY > 0)
			tableY = 0;

		int panelLen = colourWidth * colourColumns + gridGapX;

		int panelBottom = gridGapY + colourHeight * colourRows + gridX;
		int panelHeight = panelBottom - y;
		int panelTop = y + tableY;

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.5f));
		g2.setColor(new Color(130, 20, 40));
		// Timed rounds use the red panel; other boards use bonusBackColour.
		if (!bonusGame)
			g2.setColor(bonusBackColour);

		g2.fillRect(x, panelTop, panelLen, panelHeight);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				1.0f));

		g.setFont(globalFont);

		String diffname = "" + gameNumber;
		// A timed round lists its span of levels, e.g. 11 - 20, or 1 - 20 when totals are overall.
		if (bonusGame) {
			diffname = "" + (gameNumber - bonusRounds + 1) + " - " + gameNumber;
			if (!roundMode)
				diffname = "1 - " + gameNumber;

		}

		drawDropText(diffname, (x + panelLen) / 2, panelTop + colourHeight / 3,
				g);
		for (int i = 0; i < tableSize && tableNames != null
				&& tableNames[i][0] != null; i++) {

			x = gridX + colourWidth / 2;
			int x2 = x + (colourWidth * colourColumns * 2 / 3);
			y = gridY / 2 + colourHeight / 2 * i + colourHeight / 2
					+ tableY;
			drawDropText(tableNames[i][0], x, y, g);
			drawDropText(tableNames[i][1], x2, y, g);
		}
		if (tableStatus == 2) {
			int i = tableSize + 1;
			x = gridX + colourWidth / 2;
			y = gridY / 2 + colourHeight / 2 * (i - 2) + colourHeight / 2 + 12;

			// input box
			x -= 8;
			int len = colourWidth * (colourColumns - 1) + gridGapX;
			len += 16;
			int fSize = panelBottom - y;
			y = y + tableY; // input box moves with table
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					0.5f));
			g2.setColor(new Color(0, 0, 0));
			g2.fillRect(x, y, len, fSize);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));

			// name text
			y = panelBottom - 10 + tableY; // name text moves with table
			x = gridX + colourWidth / 2;
			String name = textIn;

			// The cursor shows for 350 ms of every 700.
			if (totalTime % 700 > 350)
				name = name + "_";
			drawDropText(name, x, y, g);
		}

	}

	// print scores
	void drawScore() {

		// The shown score counts up by speed times the front score / 75 per frame, e.g. by 5 at
		// speed 4 with a front score of 100, and snaps down at once.
		if (score > drawScore) {
			drawScore += speed * catScores[0] / 75;
		}

		if (score < drawScore)
			drawScore = score;

		if (totalScore > drawTotalScore) {
			drawTotalScore += speed * catScores[0] / 75;
		}

		if (totalScore < drawTotalScore)
			drawTotalScore = totalScore;

		// The font height is 1/21 of the height but no more than 1/8 of the width right of the
		// stack: 33 for 960 by 700, since 700/21 is 33 and 274/8 is 34.
		int fSize = APPHEIGHT / 21;
		int sRight = (APPWIDTH - stackStartX1) / 8;
		if (sRight < fSize)
			fSize = sRight;
		globalFont = new Font("Comic Sans MS", Font.PLAIN, fSize);
		// Draws directly into the offscreen image rather than through the Graphics passed to
		// drawGame.
		Graphics2D g = (Graphics2D) m_imgOffScr.getGraphics();
		int x = stackStartX2;
		int y = gridY + logoHeight;

		g.setFont(globalFont);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		String sc = myFormatter.format(drawScore);
		g.setColor(Color.BLACK);
		g.fillRect(gridEndX, 0, APPWIDTH - gridEndX, logoHeight);
		g.drawImage(tiles[5], (APPWIDTH + gridEndX - logoWidth) / 2, 0, null);
		g.setColor(shadowColour);
		g.drawString(sc, x + 2, y + 2);
		g.setColor(textColour);
		g.drawString(sc, x, y);

		sc = "Score:";
		x = stackStartX1;
		g.setColor(shadowColour);
		g.drawString(sc, x + 2, y + 2);
		g.setColor(textColour);
		g.drawString(sc, x, y);

		y = stackStartY + 5 * stackGapY;
		y += stackGapY / 2;
		int y2 = y + colourHeight / 2;
		int x2 = stackStartX1;

		sc = "C";
		x = stackStartX1;

		// Timed rounds show BONUS blinking in step with every 0.9 s of remaining time, together
		// with the time left.
		if (bonusGame) {
			sc = "BONUS";

			// blink the bonus label
			if (gameTimer % 0.9 > 0.45)
				sc = "";
			x = stackStartX1;
			g.setColor(shadowColour);
			g.drawString(sc, x + 2, y + 2);
			g.setColor(bonusTextColour);
			g.drawString(sc, x, y);
			y += colourHeight / 2;
			sc = "TIME";
			g.setColor(shadowColour);
			g.drawString(sc, x + 2, y + 2);
			g.setColor(bonusTextColour);
			g.drawString(sc, x, y);
			x2 = stackStartX2;
			sc = "" + timeFormatter.format(gameTimer);
			g.setColor(shadowColour);
			g.drawString(sc, x2 + 2, y + 2);
			g.setColor(bonusTextColour);
			g.drawString(sc, x2, y);
			y += colourHeight / 2;

		} else {

			// Other boards list the three targets C, B and A and highlight the band the current
			// score is in: C from worstScore up to greedyScore, B up to bestScore, A from
			// bestScore on, and only once something has been scored.
			g.setColor(shadowColour);
			g.drawString(sc, x + 2, y + 2);
			g.setColor(textColour);
			if (score >= worstScore && score < greedyScore && score > 0)
				g.setColor(hiTextColour);
			g.drawString(sc, x, y);
			x2 = (stackStartX1 + stackStartX2) / 2;
			sc = "≥ " + myFormatter.format(worstScore);
			if (worstScore == 0)
				sc = "≥ ";
			g.setColor(shadowColour);
			g.drawString(sc, x2 + 2, y + 2);
			g.setColor(textColour);
			if (score >= worstScore && score < greedyScore && score > 0)
				g.setColor(hiTextColour);
			g.drawString(sc, x2, y);
			y2 = y + colourHeight / 2;

			sc = "B";
			x = stackStartX1;
			g.setColor(shadowColour);
			g.drawString(sc, x + 2, y2 + 2);
			g.setColor(textColour);
			if (score >= greedyScore && score < bestScore && score > 0)
				g.setColor(hiTextColour);
			g.drawString(sc, x, y2);
			x2 = (stackStartX1 + stackStartX2) / 2;
			sc = "≥ " + myFormatter.format(greedyScore);
			if (greedyScore == 0)
				sc = "≥ ";
			g.setColor(shadowColour);
			g.drawString(sc, x2 + 2, y2 + 2);
			g.setColor(textColour);
			if (score >= greedyScore && score < bestScore && score > 0)
				g.setColor(hiTextColour);
			g.drawString(sc, x2, y2);

			y = y2 + colourHeight / 2;
			sc = "A";
			x = stackStartX1;
			g.setColor(shadowColour);
			g.drawString(sc, x + 2, y + 2);
			g.setColor(textColour);
			if (score >= bestScore && score > 0)
				g.setColor(hiTextColour);
			g.drawString(sc, x, y);
			x2 = (stackStartX1 + stackStartX2) / 2;

			sc = "≥ " + myFormatter.format(bestScore);
			if (bestScore == 0)
				sc = "≥ ";
			g.setColor(shadowColour);
			g.drawString(sc, x2 + 2, y + 2);
			g.setColor(textColour);
			if (score >= bestScore && score > 0)
				g.setColor(hiTextColour);
			g.drawString(sc, x2, y);

		}

		// Level and total sit in the bar below the grid, spaced by 7/8 of the level-1 tile width.
		x = gridX + colourWidthStart + 14;
		y2 = (gridEndY + APPHEIGHT) / 2 + fSize / 2;
		sc = "Level:";

		g.setColor(shadowColour);
		g.drawString(sc, x + 2, y2 + 2);
		g.setColor(textColour);
		g.drawString(sc, x, y2);
		x2 = x + (colourWidthStart * 7 / 8);
		sc = "" + gameNumber;
		g.setColor(shadowColour);
		g.drawString(sc, x2 + 2, y2 + 2);
		g.setColor(textColour);
		g.drawString(sc, x2, y2);
		x = x2 + (colourWidthStart * 7 / 8);
		sc = "Total:";
		g.setColor(shadowColour);
		g.drawString(sc, x + 2, y2 + 2);
		g.setColor(textColour);
		g.drawString(sc, x, y2);
		x2 = x + (colourWidthStart * 7 / 8);

		sc = myFormatter.format(drawTotalScore);
		g.setColor(shadowColour);
		g.drawString(sc, x2 + 2, y2 + 2);
		g.setColor(textColour);
		g.drawString(sc, x2, y2);
	}

	/**
	 * Writes the won or lost message into the offscreen image at a fixed place; waitTimer counts
	 * the frames it has been shown.
	 */
	void drawWon() {
		waitTimer++;

		Graphics2D g = (Graphics2D) m_imgOffScr.getGraphics();
		int x = 102;
		int y = 72;
		g.setFont(wonFont);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		String won = endMessage;
		if (gameLost)
			won = endMessageLost;
		g.setColor(new Color(220, 220, 220));
		g.drawString(won, x, y);

	}

	/**
	 * Text with the shared 2 px shadow used throughout.
	 */
	void drawDropText(String label, int x, int y, Graphics g) {
		g.setColor(shadowColour);
		g.drawString(label, x + 2, y + 2);
		g.setColor(textColour);
		g.drawString(label, x, y);
	}

	int[] yarrows;
	BufferedImage cursorImage, cursorImage2, cursorImage3, targetImage;
	BufferedImage[] bonusBlock;
	/**
	 * Multiplier per bonus level; level 0 is 1, so unboosted front picks keep their score.
	 */
	int[] bonusScores = { 1, 2, 3, 4, 6, 8 };

	int gameNumber = 1;
	/**
	 * setGameDetails replaces it with one seeded by the current level.
	 */
	Random getRand = new Random(gameNumber); // seeds the level layout

	boolean gameLost = false;
	String endMessage = "You Won!";
	String endMessageLost = "You Lost";
	int drawTotalScore = 0;

	Font wonFont = new Font("Comic Sans MS", Font.PLAIN, 46);
	Font wonFont2 = new Font("Comic Sans MS", Font.PLAIN, 96);

	String[] categoryText;
	/**
	 * Targets shown as B, A and C, each 0 until the solver finishes; numCategories is the number
	 * of categories on this board.
	 */
	int greedyScore, bestScore, worstScore, numCategories;
	/**
	 * Score per stack position for the current board, with the bonus multiplier applied to
	 * position 0.
	 */
	int[] catScores;
	int parCatScores[];
	/**
	 * This board's points.
	 */
	int score = 0, currentColumn;
	int gridX = 0; // start x
	int gridY = 0; // start y
	int gridGapX = 0;
	int gridGapY = 0;
	int stackWidth = 0, stackHeight = 0;
	int gridEndX = 0, gridEndY = 0;
	int stackGap = 0;

	int stackStartY = 2, stackGapY = 0;
	int[] stackPos; // position in stack
	/**
	 * Drawn y of each category block, easing toward its stack row.
	 */
	int[] stackPosY;

	int stackStartX1 = 0, stackStartX2 = 0;

	/**
	 * Seconds left in a timed round, 0 on other boards.
	 */
	double gameTimer = 0;

	/**
	 * Column count before setGameDetails adds more for later levels.
	 */
	int colourColumnsStart = 5;
	int colourWidthStart = 5;
	int colourWidth = 128; // width of pads
	int colourHeight = 96; // default pad height number

	// options in game layout
	int buttonY;
	int buttonSize;

	int Y, shipExplode = -1;
	int lastFrame = 0;

}
