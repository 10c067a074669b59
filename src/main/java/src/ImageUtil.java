/*
 * Resizes an image by nearest-neighbour sampling of its ARGB pixels; Config uses it to stretch
 * images to the canvas size.
 */
package src;

import javax.microedition.lcdui.Image;

public final class ImageUtil
{
	// Nearest-neighbour scaling to exactly width x height, alpha kept.
	public static Image scaleImage(Image source, int width, int height)
	{
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int[] sourcePixels = new int[sourceWidth * sourceHeight];
		source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			// Dividing first gives the source row, and multiplying by sourceWidth gives its
			// offset; e.g. a 1-row source scaled to height 3 reads row 0 for each y.
			int sourceRow = y * sourceHeight / height * sourceWidth;
			for (int x = 0; x < width; x++)
			{
				pixels[y * width + x] = sourcePixels[sourceRow + x * sourceWidth / width];
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
}
