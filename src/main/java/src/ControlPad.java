/*
 * Draws fixed controls text over the full-screen background and, on any key or released tap, sets
 * the owning canvas's state back to playing. It reads the background from the MIDlet's Config, so
 * Config must exist before the first paint.
 */
package src;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The controls screen, shown while the canvas is in STATE_CONTROLS.
public class ControlPad
{
	private static final String[] LINES =
	{
		"Controls",
		"Arrow keys, or the control",
		"strip's zones (left, up, fire,",
		"down, right): move the frame.",
		"Fire: slide the framed tile",
		"into the gap beside it.",
		"Bottom-right corner: menu.",
		"Any key or tap: back to game."
	};

	private Midlet midlet;
	private PuzzleCanvas canvas;

	public ControlPad(Midlet midlet, PuzzleCanvas canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
	}

	public void paint(Graphics graphics)
	{
		graphics.drawImage(midlet.config.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(255, 255, 255);
		// Lines start 8 pixels in and sit one default-font height apart; nothing wraps or clips.
		int lineHeight = Font.getDefaultFont().getHeight();
		for (int line = 0; line < LINES.length; line++) graphics.drawString(LINES[line], 8, 8 + line * lineHeight, Graphics.TOP | Graphics.LEFT);
	}

	public void handleKey(int keyCode)
	{
		// The key code is ignored, so every key leaves this screen.
		canvas.state = canvas.STATE_PLAYING;
	}

	public void pointerReleased(int x, int y)
	{
		canvas.state = canvas.STATE_PLAYING;
	}
}
