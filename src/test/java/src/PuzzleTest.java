/*
 * Boots the MIDlet in a headless emulator and drives it through its menu, key codes, taps and
 * offscreen paints. Private fields are read and written by reflection, so a test can place any
 * board, hidden tile and cursor directly. Slide results are checked against a breadth-first search
 * of the 4-row, 2-column board, and waits poll because the canvas changes its state on its own
 * thread.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet as the emulator does, then drives its menu, keys, taps and paint.
public class PuzzleTest
{
	private Midlet midlet;
	private List menu;
	private PuzzleCanvas canvas;

	/**
	 * The device file is passed to the emulator, and the test waits until the menu is on screen
	 * before anything runs.
	 */
	@Before
	public void start() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "--device", "device/puzzle.xml", "src.Midlet"});
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		menu = (List) get(midlet, "menu");
		canvas = (PuzzleCanvas) get(midlet, "canvas");
		assertSame(menu, showing(menu));
	}

	// The canvas's thread outlives its MIDlet: leave it a board that is not solved, so that it
	// does not go on hiding the overlay of the next one.
	@After
	public void park() throws Exception
	{
		set(canvas, "board", new int[][] {{2, 1}, {3, 4}, {5, 6}, {7, 0}});
	}

	private Displayable showing(Displayable expected) throws InterruptedException
	{
		Display display = Display.getDisplay(midlet);
		// Polls up to 100 times at 20 ms, about two seconds, and returns whatever is showing, so a
		// failing assertSame reports the actual screen.
		for (int wait = 0; wait < 100 && display.getCurrent() != expected; wait++) Thread.sleep(20);
		return display.getCurrent();
	}

	private void choose(int item)
	{
		// Selecting and then sending SELECT_COMMAND copies what the implicit list does when an
		// item is chosen.
		menu.setSelectedIndex(item, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
	}

	private static Object get(Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void set(Object owner, String name, Object value) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	// Starts play on the given board, with the frame on the given cell.
	private void play(int[][] board, int hiddenTile, int cursor) throws Exception
	{
		set(canvas, "board", board);
		set(canvas, "hiddenTile", hiddenTile);
		set(canvas, "cursor", cursor);
		// Setting the fields directly skips resetGame, so no shuffle overwrites the board.
		canvas.state = canvas.STATE_PLAYING;
	}

	private int[][] board() throws Exception
	{
		return (int[][]) get(canvas, "board");
	}

	private boolean solvedWithin(long millis) throws Exception
	{
		// Returns the last value read, which is false if the time runs out.
		long end = System.currentTimeMillis() + millis;
		while (!((Boolean) get(canvas, "solved")) && System.currentTimeMillis() < end) Thread.sleep(20);
		return (Boolean) get(canvas, "solved");
	}

	// Each arrangement that slides reach from the solved board, written row by row.
	private static Set<String> reachable(int hiddenTile)
	{
		// Cells run row by row, so cell i sits at row i / 2, column i % 2, and the hidden tile's
		// digit becomes the gap.
		char[] solved = "12345678".toCharArray();
		solved[hiddenTile - 1] = '0';
		Set<String> seen = new HashSet<String>();
		LinkedList<String> queue = new LinkedList<String>();
		queue.add(new String(solved));
		while (!queue.isEmpty())
		{
			String cells = queue.remove();
			int gap = cells.indexOf('0');
			// The neighbours are the cells above (-2), below (+2) and the other cell of the same
			// row; e.g. with the gap at 7 they are 5, 9 (out of range) and 6.
			for (int next : new int[] {gap - 2, gap + 2, gap % 2 == 0 ? gap + 1 : gap - 1})
			{
				if (next < 0 || next > 7) continue;
				char[] slid = cells.toCharArray();
				slid[gap] = slid[next];
				slid[next] = '0';
				if (seen.add(new String(slid))) queue.add(new String(slid));
			}
		}
		return seen;
	}

	private int pixel(int x, int y)
	{
		// Paints into a 240 x 320 offscreen image and masks off alpha, so colours compare as plain
		// RGB.
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void startShowsTheMenu()
	{
		assertEquals(3, menu.size());
		assertEquals("New Game", menu.getString(0));
		assertEquals("Controls", menu.getString(1));
		assertEquals("Exit", menu.getString(2));
	}

	@Test
	public void newGameShowsHelpThenFireStartsPlayFromZero() throws Exception
	{
		set(canvas, "moves", 5);
		long chosen = System.currentTimeMillis();
		// Moves are first set to 5 to show that starting play puts them back to 0; -5 is the fire
		// key.
		choose(0);
		assertSame(canvas, showing(canvas));
		assertEquals(get(canvas, "STATE_HELP"), canvas.state);
		canvas.keyPressed(-5);
		assertEquals(canvas.STATE_PLAYING, canvas.state);
		assertEquals(0, get(canvas, "moves"));
		// seconds is counted from startTime on every tick of the canvas's thread.
		assertTrue((Long) get(canvas, "startTime") >= chosen);
		Set<String> solvable = reachable((Integer) get(canvas, "hiddenTile"));
		// Each new game must give a board that slides can reach from the solved one.
		for (int round = 0; round < 20; round++)
		{
			choose(0);
			String cells = "";
			for (int[] row : board()) cells += row[0] + "" + row[1];
			assertTrue(cells, solvable.contains(cells));
		}
	}

	@Test
	public void arrowsMoveTheFrameAndStopAtTheEdges() throws Exception
	{
		// Cursor cells run 1 to 8 row by row, and -1, -2, -3 and -4 move up, down, left and right;
		// e.g. from 7, up gives 5 and then 3, and the 4th press at 1 stays at 1.
		play(new int[][] {{2, 1}, {3, 4}, {5, 6}, {7, 0}}, 8, 7);
		int[] keys = {-1, -1, -1, -1, -3, -4, -2, -2, -2, -2, -4};
		int[] cursors = {5, 3, 1, 1, 1, 2, 4, 6, 8, 8, 8};
		for (int key = 0; key < keys.length; key++)
		{
			canvas.keyPressed(keys[key]);
			assertEquals(cursors[key], get(canvas, "cursor"));
		}
	}

	@Test
	public void fireSlidesATileBesideTheGapOnly() throws Exception
	{
		set(canvas, "moves", 0);
		// Cell 6 sits just above the gap, so fire slides it down and counts one move.
		play(new int[][] {{2, 1}, {3, 4}, {5, 6}, {7, 0}}, 8, 6);
		canvas.keyPressed(-5);
		assertArrayEquals(new int[][] {{2, 1}, {3, 4}, {5, 0}, {7, 6}}, board());
		assertEquals(1, get(canvas, "moves"));
		set(canvas, "cursor", 1);
		// Cell 1 does not touch the gap, so the board and the move count stay as they are.
		canvas.keyPressed(-5);
		assertArrayEquals(new int[][] {{2, 1}, {3, 4}, {5, 0}, {7, 6}}, board());
		assertEquals(1, get(canvas, "moves"));
	}

	@Test
	public void lastSlideSolvesTheBoard() throws Exception
	{
		play(new int[][] {{1, 2}, {3, 4}, {5, 6}, {0, 7}}, 8, 8);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The console is captured to check the message and put back in finally, so a failure
		// cannot leave it redirected.
		System.setOut(new PrintStream(printed, true));
		try
		{
			canvas.keyPressed(-5);
			assertTrue(solvedWithin(2000));
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Good Job!"));
		assertEquals(0xd0b000, pixel(120, 160));
	}

	@Test
	public void tapsActAsKeysHideTheOverlayAndOpenTheMenu() throws Exception
	{
		choose(0);
		assertSame(canvas, showing(canvas));
		// This first tap leaves the help screen before the board is placed.
		canvas.pointerPressed(100, 100);
		play(new int[][] {{2, 1}, {3, 4}, {5, 6}, {7, 0}}, 8, 7);
		canvas.pointerPressed(15, 286);
		assertEquals(6, get(canvas, "cursor"));
		canvas.pointerPressed(75, 286);
		// The tap in the strip's fire zone slides tile 6 from cell 6 down into the gap.
		assertEquals(6, board()[3][1]);
		assertNotNull(Midlet.overlayImage);
		// A tap near the top edge clears the overlay image.
		canvas.pointerPressed(100, 10);
		assertNull(Midlet.overlayImage);
		canvas.pointerPressed(230, 310);
		assertSame(menu, showing(menu));
	}

	@Test
	public void controlsScreenPaintsAndAKeyReturnsToPlay() throws Exception
	{
		choose(1);
		assertSame(canvas, showing(canvas));
		assertEquals(canvas.STATE_CONTROLS, canvas.state);
		assertEquals(0x206030, pixel(239, 319));
		// Any key returns to play; the up key is only an example.
		canvas.keyPressed(-1);
		assertEquals(canvas.STATE_PLAYING, canvas.state);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		choose(2);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void scaleImageKeepsEachPixelOnItsSide()
	{
		Image source = Image.createRGBImage(new int[] {0xffff0000, 0xff0000ff}, 2, 1, true);
		Image scaled = ImageUtil.scaleImage(source, 6, 3);
		assertEquals(6, scaled.getWidth());
		assertEquals(3, scaled.getHeight());
		int[] rgb = new int[18];
		scaled.getRGB(rgb, 0, 6, 0, 0, 6, 3);
		// Output columns 0 to 2 map to source column 0 (e.g. 2 * 2 / 6 = 0) and columns 3 to 5 to
		// column 1.
		for (int i = 0; i < rgb.length; i++) assertEquals(i % 6 < 3 ? 0xffff0000 : 0xff0000ff, rgb[i]);
	}

	@Test
	public void fireFindsTheGapInEachDirectionAtTheEdges() throws Exception
	{
		// cursor, then the gap's row and column: right of the top-left, below the top-right,
		// above the bottom-left and left of the bottom-right cell.
		int[][] cases = {{1, 0, 1}, {2, 1, 1}, {7, 2, 0}, {8, 3, 0}};
		for (int[] slide : cases)
		{
			int[][] board = {{1, 2}, {3, 4}, {5, 6}, {7, 8}};
			board[slide[1]][slide[2]] = 0;
			// The same array object goes to the canvas, so these assertions see the canvas's
			// slide.
			play(board, 8, slide[0]);
			canvas.keyPressed(-5);
			assertEquals(slide[0], board[slide[1]][slide[2]]);
			// After the slide the cursor's own cell, at row (c - 1) / 2 and column (c - 1) % 2,
			// holds the gap.
			assertEquals(0, board[(slide[0] - 1) / 2][(slide[0] - 1) % 2]);
		}
	}

	@Test
	public void solvedOnlyWithTheGapWhereTheHiddenTileBelongs() throws Exception
	{
		// The gap sits where tile 4 belongs, not where hidden tile 8 belongs, so the board must
		// not count as solved until hiddenTile becomes 4.
		play(new int[][] {{1, 2}, {3, 0}, {5, 6}, {7, 8}}, 8, 1);
		assertFalse(solvedWithin(300));
		set(canvas, "hiddenTile", 4);
		assertTrue(solvedWithin(2000));
	}
}
