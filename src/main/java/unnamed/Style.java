package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The layout cursor a form hands through its items while drawing, and the font metrics of the
 * forms. {@code x}, {@code y} is where the next item goes; {@code rowHeight} is the height of
 * the current line; the view is the visible part of the form's content.
 */
public final class Style
{
	public static Font font;
	public static byte lineHeight;
	/** Width of a wide (non-Latin) character. */
	public static int charWidth;
	public short x, y, rowHeight;
	public short viewY, viewHeight;
	public TextRenderer assets;

	public static void setFont(Font font)
	{
		Style.font = font;
		lineHeight = (byte)font.getHeight();
		// Measured on a wide character so width estimates for such text do not fall short.
		charWidth = font.charWidth('\u0428');
	}

	/** Whether the current line is at least partly inside the view. */
	public final boolean isVisible()
	{
		// Example: lineHeight 12, viewY 100 and viewHeight 80 make y from 89 to 179 visible.
		return y + lineHeight > viewY && y < viewY + viewHeight;
	}
}
