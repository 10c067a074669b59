/*
 * Runs a 4-by-2 sliding-tile puzzle on an MIDP canvas. The board holds tile numbers 1 to 8, with 0
 * for the single empty cell, and its picture comes from one image cut into eight tiles. Key and
 * touch input move a 1-based cursor and slide the tile under it into an adjacent empty cell. A
 * thread started by the constructor checks every 50 ms whether the tiles are in order and updates
 * the elapsed seconds. paint copies the board into the TiledLayer and requests the next repaint
 * itself, while the state field picks play, help or a ControlPad screen for both input and
 * drawing.
 */
package src;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class PuzzleCanvas extends Canvas implements Runnable
{
	private TiledLayer tileLayer;
	/**
	 * Rows by columns, 4 by 2. Cell values are TiledLayer tile indexes, so 0 is drawn blank.
	 */
	private int[][] board;
	/**
	 * The tile taken out to make the empty cell; the empty cell counts as correct only at this
	 * tile's home position.
	 */
	private int hiddenTile;

	/**
	 * Set when fields initialise, before the constructor switches to full-screen mode, so they can
	 * differ from later getWidth() and getHeight() calls.
	 */
	private int canvasWidth = getWidth();
	private int canvasHeight = getHeight();
	/**
	 * 1-based row-major cell index from 1 to 8: cell n is row (n-1)/2, column (n-1)%2. Starting at
	 * 7 puts it on the bottom-left cell.
	 */
	private int cursor;
	
	/**
	 * Static, so the move count and timer are shared by every instance of this canvas.
	 */
	private static int moves = 0;
	private static long seconds = 0;
	private long startTime, currentTime;

	private Midlet midlet;
	private int boardX;
	private int boardY;

	private boolean solved;
	/**
	 * Starts at 0, which matches none of the three states, so until it is set nothing is drawn and
	 * input is ignored.
	 */
	public int state;
	public int STATE_PLAYING = 1;
	private int STATE_HELP = 2;
	public int STATE_CONTROLS = 3;
	
	private ControlPad controls;
	
	private Image menuImage;
	private Image spriteControlImage;

	public PuzzleCanvas(Midlet midlet)
	{
		board = new int[][]
		{
			{1, 2}, {3, 4}, {5, 6}, {7, 8}
		};

		cursor = 7;
		this.setFullScreenMode(true);
		this.midlet = midlet;
		try
		{
			menuImage = ImageUtil.scaleImage(Image.createImage("/images/menu.png"), (int) (getWidth() * 0.7333333333333333), (int) (getHeight() * 0.65));
			spriteControlImage = ImageUtil.scaleImage(Image.createImage("/images/spriteControl.png"), (int) (getWidth() * 0.625), (int) (getHeight() * 0.109375));
			
			// The image is cut into a 2-by-4 grid. TiledLayer numbers tiles from 1 row by row, so
			// tile n is the piece for home cell n.
			tileLayer = new TiledLayer(board[0].length, board.length, menuImage, menuImage.getWidth() / 2, menuImage.getHeight() / 4);
			// Centred horizontally and placed at a quarter of the spare height; boardX and boardY
			// repeat these values for drawing the cursor.
			tileLayer.setPosition((canvasWidth - menuImage.getWidth()) / 2, (canvasHeight - menuImage.getHeight()) / 4);
			boardX = (canvasWidth - menuImage.getWidth()) / 2;
			boardY = (canvasHeight - menuImage.getHeight()) / 4;			
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
		// The first shuffle runs before any cell holds 0, so it treats board[3][1] as the empty
		// cell; that tile is then hidden.
		shuffleBoard();
		hiddenTile = board[3][1];
		board[3][1] = 0;
		startTime = System.currentTimeMillis();
		new Thread(this).start();
		controls = new ControlPad(midlet, this);
	}

	public final void resetGame()
	{
		shuffleBoard();
		moves = 0;
		seconds = 0;
		solved = false;
		// A new game opens on the help screen, and the empty cell stays wherever the shuffle
		// leaves it.
		state = STATE_HELP;
		startTime = System.currentTimeMillis();
	}
	
	private void shuffleBoard()
	{
		Random random = new Random();
		for (int row = 0; row < board.length; row++)
		{
			for (int col = 0; col < board[row].length; col++)
			{
				int randRow = Math.abs(random.nextInt()) % 4;
				int randCol = Math.abs(random.nextInt()) % 2;
				if (row != randRow || col != randCol)
				{
					int temp = board[row][col];
					board[row][col] = board[randRow][randCol];
					board[randRow][randCol] = temp;					
				}
			}
		}
		// A slide swaps the empty cell with a neighbour, so only boards whose inversions and the
		// empty cell's distance from its home add up to an even number can be solved. Before the
		// first game the empty cell is the bottom-right one. An odd sum is made even by swapping two
		// tiles in a row without the empty cell.
		int[] cells = new int[8];
		// Defaults to the last cell, used when no cell holds 0, as on the first shuffle.
		int empty = 7;
		for (int cell = 0; cell < 8; cell++)
		{
			cells[cell] = board[cell / 2][cell % 2];
			if (cells[cell] == 0)
			{
				empty = cell;
				// Putting the hidden tile back makes cells a permutation of 1 to 8 so its
				// inversions can be counted.
				cells[cell] = hiddenTile;
			}
		}
		// Distance from the empty cell to the hidden tile's home. Example: empty at cell 2 (row 1,
		// col 0) with hidden tile 8 (home row 3, col 1) gives 2 + 1 = 3.
		int parity = Math.abs(empty / 2 - (cells[empty] - 1) / 2) + Math.abs(empty % 2 - (cells[empty] - 1) % 2);
		for (int first = 0; first < 8; first++)
		{
			for (int second = first + 1; second < 8; second++)
			{
				if (cells[first] > cells[second]) parity++;
			}
		}
		if (parity % 2 != 0)
		{
			// Row 1 is used when the empty cell is in row 0, otherwise row 0. One swap of
			// neighbours changes the inversion count by one, making the sum even.
			int row = empty < 2 ? 1 : 0;
			int temp = board[row][0];
			board[row][0] = board[row][1];
			board[row][1] = temp;
		}
	}

	public final void run()
	{
		while (true)
		{
			// Compares cells in row order against 1 to 8. The break leaves only the inner loop;
			// the loop condition then stops the outer one.
			boolean correctPlacement = true;
			int boardPointer = 1;
			for (int row = 0; row < board.length && correctPlacement; row++)
			{
				for (int col = 0; col < board[row].length; col++)
				{
					if (board[row][col] == 0 && hiddenTile != boardPointer)
					{
						correctPlacement = false;
						break;
					}
					else if (board[row][col] != 0 && board[row][col] != boardPointer)
					{
						correctPlacement = false;
						break;
					}
					boardPointer++;
				}	
			}
			// Stays true while the board is solved, so the reset and flag repeat on every tick.
			if (correctPlacement)
			{
				midlet.config.reset();
				solved = true;
				System.out.println("Good Job!");
			}
			
			try
			{
				Thread.sleep(50);
			}
			catch(InterruptedException interruptedException)
			{
				interruptedException.printStackTrace();
			}
			currentTime = System.currentTimeMillis();
			// Whole seconds since startTime, which resetGame restarts; counting goes on after a
			// solve.
			seconds = (currentTime - startTime) / 1000;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		if(state == STATE_PLAYING)
		{
			switch(keyCode)
			{
			// Codes -1 to -5 are handled as up, down, left, right and fire.
			case -1:
				//Up
				if(cursor - 2 > 0)
				{
					cursor -= 2;
				}
				break;
			case -2:
				//Down
				if(cursor + 2 <= 8)
				{
					cursor += 2;
				}
				break;
			// Left and right step the index by one, so at a row edge they move into the next row;
			// the bounds keep cursor within 1 to 8.
			case -3:
				//Left
				if(cursor - 1 > 0)
				{
					cursor -= 1;
				}
				break;
			case -4:
				//Right
				if(cursor + 1 <= 8)
				{
					cursor += 1;
				}
				break;
	
			case -5:
				//Trigger
				int row = (cursor - 1) / 2;
				int col = (cursor - 1) % 2;
				// Example: cursor 7 maps to row 3, column 0, and its tile moves only if a
				// neighbour holds 0.
				int direction = emptyNeighbourDirection(row, col);
				if(direction == 0) return;
				switch(direction)
				{   
				case 1:
					// The moved tile's old cell becomes the new empty cell, so the board keeps a
					// single 0.
					board[row - 1][col] = board[row][col];
					board[row][col]     = 0;
					moves++;
					break;
				case 2:
					board[row + 1][col] = board[row][col];
					board[row][col]     = 0;
					moves++;
					break;
				case 3:
					board[row][col - 1] = board[row][col];
					board[row][col]     = 0;
					moves++;
					break;
				case 4:
					board[row][col + 1] = board[row][col];
					board[row][col]     = 0;
					moves++;
					break;
				}
				break;
				
			}
		}
		else if(state == STATE_HELP)
		{
			switch(keyCode)
			{
			case -5:
				// Only fire leaves the help screen by key; other codes fall through.
				midlet.config.reset();
				state = STATE_PLAYING;
				break;
			}
		}
		else if(state == STATE_CONTROLS)
		{
			controls.handleKey(keyCode);
		}
	}

	protected final void pointerPressed(int x, int y)
	{
		// Taps in the top or bottom margin call config.reset(). A band twice the control image's
		// height above the bottom margin is split into fifths of the image width for left, up,
		// fire, down and right; bounds are exclusive, so a tap exactly on a boundary presses
		// nothing.
		if(state == STATE_PLAYING)
		{
			//top
			if(x > 0 && x < getWidth() && y < midlet.config.bottomMargin) midlet.config.reset();
			//bottom
			if(x > 0 && x < getWidth() && y > getHeight()- midlet.config.bottomMargin) midlet.config.reset();
			//trigger
			if(x > 2 * spriteControlImage.getWidth() / 5 && x < 3 * spriteControlImage.getWidth() / 5 && y > getHeight() - midlet.config.bottomMargin - 2 * spriteControlImage.getHeight() && y < getHeight() - midlet.config.bottomMargin)
			{
				keyPressed(-5); 
				System.out.println("fire");
			}

			
			//left	
			if(x > 0 && x < spriteControlImage.getWidth() / 5 && y > getHeight() - midlet.config.bottomMargin - 2 * spriteControlImage.getHeight() && y < getHeight() - midlet.config.bottomMargin)
			{
				keyPressed(-3);	
				System.out.println("Left");
			}
			//right
			if(x > 4 * spriteControlImage.getWidth() / 5 && x < 5 * spriteControlImage.getWidth() / 5 && y > getHeight() - midlet.config.bottomMargin - 2 * spriteControlImage.getHeight() && y < getHeight() - midlet.config.bottomMargin)
			{
				keyPressed(-4); 
				System.out.println("Right");	
			}
			
			//up
			if(x > spriteControlImage.getWidth() / 5 && x < 2 * spriteControlImage.getWidth() / 5 && y > getHeight() - midlet.config.bottomMargin - 2 * spriteControlImage.getHeight() && y < getHeight() - midlet.config.bottomMargin)
			{
				keyPressed(-1); 
				System.out.println("Up");
			}
			//down
			if(x > 3 * spriteControlImage.getWidth() / 5 && x < 4 * spriteControlImage.getWidth() / 5 && y > getHeight() - midlet.config.bottomMargin - 2 * spriteControlImage.getHeight() && y < getHeight() - midlet.config.bottomMargin)
			{
				System.out.println("Down");
				keyPressed(-2); 
			}
			
			// The corner image at the bottom right opens the menu.
			if(x > getWidth() - midlet.config.cornerImage.getWidth() && y > getHeight() - midlet.config.cornerImage.getHeight())
			{
				midlet.config.reset();
				midlet.openMenu();
			}
		}
		else if(state == STATE_HELP)
		{
			// Any tap leaves help, without the config.reset() the fire key makes.
			state = STATE_PLAYING;
		}
		else if(state == STATE_CONTROLS)
		{
			// Presses are passed on as releases; this class's own pointerReleased does nothing.
			controls.pointerReleased(x, y);
		}
	}

	protected final void pointerReleased(int x, int y)
	{
	}

	// Returns the direction (1 up, 2 down, 3 left, 4 right) of the empty cell next to the given cell, or 0 if there is none
	private int emptyNeighbourDirection(int row, int col)
	{
		// Bounds come from cursor, not from row and col, so this must be called with the cursor's own
		// row and column.
		if	   (cursor - 2 > 0 && board[row - 1][col] == 0) return 1;
		else if (cursor + 2 <= 8 && board[row + 1][col] == 0) return 2;
		else if ((cursor - 1) % 2 == 1 && board[row][col - 1] == 0) return 3;
		else if ((cursor - 1) % 2 == 0 && board[row][col + 1] == 0) return 4;	
		return 0;
	}

	protected final void paint(Graphics graphics) 
	{
		if(state == STATE_PLAYING)
		{
			graphics.drawImage(midlet.config.backgroundImage, 0, 0, graphics.TOP | graphics.LEFT);
	
			graphics.setColor(255, 255, 255);
			graphics.drawImage(midlet.config.infoImage, getWidth() - midlet.config.infoImage.getWidth(), getHeight() - midlet.config.bottomMargin - midlet.config.infoImage.getHeight() / 2, graphics.TOP | graphics.LEFT);
			graphics.drawString(moves + "", getWidth() - midlet.config.infoImage.getWidth() / 2 + Font.getDefaultFont().getHeight(), getHeight() - midlet.config.bottomMargin - midlet.config.infoImage.getHeight() / 2, graphics.TOP | graphics.LEFT);
			graphics.drawString(seconds + "", getWidth() - midlet.config.infoImage.getWidth() / 2 + Font.getDefaultFont().getHeight(), getHeight() - midlet.config.bottomMargin + Font.getDefaultFont().getHeight() - midlet.config.infoImage.getHeight() / 2, graphics.TOP | graphics.LEFT);
			
			for (int rows = 0; rows < board.length; rows++)
			{
				// Copied on every paint so the layer shows slides made since the last frame.
				for (int cols = 0; cols < board[rows].length; cols++) tileLayer.setCell(cols, rows, board[rows][cols]);
			}
			
			tileLayer.paint(graphics);
			// Example: cursor 4 is row 1, column 1, so the highlight starts half the image width
			// right and a quarter of its height down from the board's corner.
			int x = ((cursor - 1) % 2) * menuImage.getWidth() / 2 + boardX;
			int y = ((cursor - 1) / 2) * menuImage.getHeight() / 4 + boardY;
			graphics.setColor(255, 255, 255);
			// Five rectangles, each shifted one pixel, draw a five-pixel-thick outline.
			for(int rec=0; rec < 5; rec++) graphics.drawRect(x + rec, y + rec, menuImage.getWidth() / 2, menuImage.getHeight() / 4);

			graphics.drawImage(this.spriteControlImage, 0, getHeight() - midlet.config.bottomMargin - spriteControlImage.getHeight(), graphics.TOP | graphics.LEFT);


			
	        if(solved)
	        {
	        	graphics.drawImage(midlet.config.solvedImage, getWidth() / 2, getHeight() / 2, graphics.HCENTER | graphics.VCENTER);
	          	graphics.drawString("Press Back to Play Again", getWidth() / 2, getHeight() / 2 + midlet.config.solvedImage.getHeight(), graphics.HCENTER | graphics.TOP);
	        }
	
			if (Midlet.overlayImage != null) graphics.drawImage(Midlet.overlayImage , 0, midlet.config.bottomMargin / 2, graphics.LEFT | graphics.BOTTOM);
			if (Midlet.overlayImage != null) graphics.drawImage(Midlet.overlayImage , 0, this.getHeight() - midlet.config.bottomMargin, graphics.TOP | graphics.LEFT);
			graphics.drawImage(midlet.config.cornerImage, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
			
		}
		else if(state == STATE_HELP)
		{
			graphics.drawImage(midlet.config.helpImage, 0, 0, graphics.TOP | graphics.LEFT);
		}
		else if(state == STATE_CONTROLS)
		{
			controls.paint(graphics);
		}
		
		// Requesting a repaint from inside paint keeps frames coming, which is how changed moves
		// and seconds reach the screen.
		repaint();
	}
}
