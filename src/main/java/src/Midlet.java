/*
 * Builds the canvas, its Config and a three-item implicit menu once, then sends menu choices to a
 * new game, the controls screen or exit. The overlay image sits in a static field that Config sets
 * and clears.
 */
package src;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener
{
	public static Image overlayImage;
	public Config config;

	private PuzzleCanvas canvas;
	private List menu;

	protected void startApp()
	{
		// startApp runs again when the app resumes, and this check keeps the game from being
		// rebuilt.
		if (canvas == null)
		{
			canvas = new PuzzleCanvas(this);
			// Config needs the canvas's size, so it is created second.
			config = new Config(canvas);
			menu = new List("Puzzle", Choice.IMPLICIT, new String[] {"New Game", "Controls", "Exit"}, null);
			menu.setCommandListener(this);
			openMenu();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void openMenu()
	{
		Display.getDisplay(this).setCurrent(menu);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Only the selected index is read, so any command on the list acts as a selection.
		switch (menu.getSelectedIndex())
		{
		case 0:
			canvas.resetGame();
			Display.getDisplay(this).setCurrent(canvas);
			break;
		case 1:
			canvas.state = canvas.STATE_CONTROLS;
			Display.getDisplay(this).setCurrent(canvas);
			break;
		case 2:
			notifyDestroyed();
			break;
		}
	}
}
