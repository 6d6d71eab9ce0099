package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.kxml2.io.KXmlParser;

/**
 * A widget of a page: its place on screen, its name and the shared colour palettes.
 */
public abstract class Item
{
	/**
	 * Five colour themes of ten colours; theme 4 is the player's own (set by the server). 0/1
	 * full-screen gradient, 2 text and frame, 3/9 window gradient, 4 bar, 5/6 chat lines,
	 * 7 outline, 8 selection.
	 */
	public static int[][] palettes = {
		{0x2b1d0e, 0x6b4a22, 0xffe9b0, 0x6b4a22, 0x3e3a34, 0x8a5200, 0xffd067, 0xffe9b0, 0xb07a2a, 0x2b1d0e},
		{0x0e1d2b, 0x224a6b, 0xd0e8ff, 0x224a6b, 0x34383e, 0x00528a, 0x67b0ff, 0xd0e8ff, 0x2a6fb0, 0x0e1d2b},
		{0x0e2b13, 0x226b30, 0xd0ffd8, 0x226b30, 0x343e36, 0x008a20, 0x67ff85, 0xd0ffd8, 0x2ab046, 0x0e2b13},
		{0x2b0e0e, 0x6b2222, 0xffd0d0, 0x6b2222, 0x3e3434, 0x8a0000, 0xff6767, 0xffd0d0, 0xb02a2a, 0x2b0e0e},
		{0x202020, 0x505050, 0xffffff, 0x505050, 0x303030, 0x808080, 0xc0c0c0, 0xffffff, 0x707070, 0x202020}
	};
	/**
	 * The row of palettes in use, 0 to 4.
	 */
	public static byte paletteIndex;
	public String name;
	public String text;
	public String tooltip;
	public boolean tooltipPinned;
	public boolean visible = true;
	public Item parent;
	public int image = -1;
	/**
	 * Width and height start at Short.MIN_VALUE, so containsPoint is false until draw sets a size.
	 */
	public short x, y, width = -32768, height = -32768;
	public short innerX, innerY, innerWidth, innerHeight;

	public abstract Style draw(Graphics g, Style style);

	/** Called each frame while the item is selected and in view. */
	public void activate()
	{
	}

	/** A tap on the item while it is selected. */
	public void onInput(int x, int y)
	{
	}

	public boolean isSelectable()
	{
		return false;
	}

	public boolean containsPoint(int x, int y)
	{
		// The right and bottom edges are outside.
		return x >= this.x && y >= this.y && x < this.x + width && y < this.y + height;
	}

	public final void setImage(int image)
	{
		this.image = image;
	}

	public final FormPanel getForm()
	{
		Item item = this;
		// A FormPanel must be this item or one of its parents. A detached item reaches a null
		// parent and throws.
		while (!(item instanceof FormPanel))
			item = item.parent;
		return (FormPanel)item;
	}

	/** Reads the attributes every item has: nm (name), tip (tooltip), vi='0' (hidden). */
	public final void parseBase(KXmlParser reader)
	{
		String value;
		name = reader.getAttributeValue(null, "nm");
		tooltip = reader.getAttributeValue(null, "tip");
		if ((value = reader.getAttributeValue(null, "vi")) != null)
			visible = !value.equals("0");
	}

	/**
	 * The nearest selectable item of the form from {@code from} in a direction (0 up, 1 down,
	 * 2 left, 3 right): left and right stay on the row; up and down take the nearest row, then
	 * the nearest x.
	 */
	public final Item findNeighbour(Item from, int direction)
	{
		Vector items = FormBase.collectItems(getForm(), null);
		Item best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < items.size(); i++)
		{
			Item item = (Item)items.elementAt(i);
			int dx = item.x - from.x, dy = item.y - from.y, distance;
			// Left and right take only items on the same y.
			if (direction >= 2)
			{
				// from itself (dx and dy both 0) is always skipped.
				if (dy != 0 || (direction == 3 ? dx <= 0 : dx >= 0))
					continue;
				distance = Math.abs(dx);
			}
			else
			{
				if (direction == 1 ? dy <= 0 : dy >= 0)
					continue;
				// Rows are weighted by 4096, so a nearer row wins while |dx| < 4096: dy 10, dx 500
				// gives 41460, which beats dy 11, dx 0 at 45056.
				distance = Math.abs(dy) * 4096 + Math.abs(dx);
			}
			if (distance < bestDistance)
			{
				bestDistance = distance;
				best = item;
			}
		}
		// null when nothing lies in that direction.
		return best;
	}

	/**
	 * Builds one item from a page fragment (a tr, a or other item element), as chat lines are.
	 * Returns null when the fragment cannot be read.
	 */
	public static Item create(InputStream in, BaseCanvas display, GameScreen handler)
	{
		try
		{
			KXmlParser reader = new KXmlParser();
			reader.setInput(in, "UTF-8");
			// Moves to the fragment's root element, which parseChild then reads into the holder as
			// its only item.
			reader.nextTag();
			FormPanel holder = new FormPanel(display, handler);
			holder.parseChild(reader);
			return holder.getItem(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Moves the reader to the end tag of the element {@code tag} it is in (or on) and returns the
	 * element's text, or null when it has none.
	 */
	public static String parseBody(KXmlParser reader, String tag) throws Exception
	{
		// Stops only at the end tag at this depth with this name, so a nested element of the same
		// name does not end the loop. Text inside child elements is joined in too.
		int depth = reader.getDepth();
		StringBuffer text = null;
		while (reader.getEventType() != KXmlParser.END_TAG || reader.getDepth() != depth
			|| !tag.equals(reader.getName()))
		{
			if (reader.getEventType() == KXmlParser.TEXT)
				(text == null ? text = new StringBuffer() : text).append(reader.getText());
			reader.next();
		}
		return text == null ? null : text.toString();
	}

	/** The colour at step {@code step} of {@code steps} between two RGB colours. */
	public static int gradientColor(int from, int to, int step, int steps)
	{
		int color = 0;
		for (int shift = 0; shift <= 16; shift += 8)
		{
			int a = from >> shift & 255;
			// Each channel is interpolated, and the division truncates. Black to 0x0000ff at step
			// 1 of 4 gives 0x3f. steps must not be 0. Bits above 23 are dropped.
			color |= a + ((to >> shift & 255) - a) * step / steps << shift;
		}
		return color;
	}

	/** Splits text into lines no wider than {@code width}, breaking after spaces where it can. */
	public static String[] wrapLines(String text, int width, Font font)
	{
		Vector lines = new Vector();
		int start = 0, lineWidth = 0, space = -1;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			lineWidth += font.charWidth(c);
			// i > start keeps at least one character per line, even when that character alone is
			// wider than width.
			if (c == '\n' || lineWidth > width && i > start)
			{
				// The line breaks at the last space after start, else before character i. The
				// space or newline itself is dropped.
				int end = c == '\n' ? i : space > start ? space : i;
				lines.addElement(text.substring(start, end));
				start = c == '\n' || end == space ? end + 1 : end;
				// The loop's i++ resumes at start, so the carried characters are measured again.
				// At 1 pixel per character and width 4, "ab cde" gives "ab" and "cde".
				i = start - 1;
				lineWidth = 0;
				space = -1;
			}
			else if (c == ' ')
				space = i;
		}
		// The rest after the last break. Empty text gives no lines, and a trailing "\n" adds no
		// empty line.
		if (start < text.length())
			lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
