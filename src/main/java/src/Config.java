package src;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Config
{
	public Image backgroundImage;
	public Image helpImage;
	public Image infoImage;
	public Image solvedImage;
	public Image cornerImage;
	// Height of the overlay strip kept at the top and the bottom of the play screen.
	public int bottomMargin;

	public Config(Canvas canvas)
	{
		try
		{
			backgroundImage = ImageUtil.scaleImage(Image.createImage("/images/background.png"), canvas.getWidth(), canvas.getHeight());
			helpImage = ImageUtil.scaleImage(Image.createImage("/images/help.png"), canvas.getWidth(), canvas.getHeight());
			infoImage = Image.createImage("/images/info.png");
			solvedImage = Image.createImage("/images/solved.png");
			cornerImage = Image.createImage("/images/corner.png");
			Midlet.overlayImage = Image.createImage("/images/overlay.png");
			bottomMargin = Midlet.overlayImage.getHeight();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
	}

	// Hides the overlay: PuzzleCanvas draws it only while it is non-null.
	public void reset()
	{
		Midlet.overlayImage = null;
	}
}
