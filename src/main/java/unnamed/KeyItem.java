package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import org.kxml2.io.KXmlParser;

/**
 * A button or label ({@code <a>}): text, icon, colour and shortcut key. A button (one with cmd
 * or oc) runs its oc script when pressed and sends its command to the game.
 */
public final class KeyItem extends Item
{
	/** cmd: the command sent to GameScreen.handleServerCommand. */
	public String command;
	/** val: a value sent after the command. */
	public String valueText;
	/** Sent last, after the form's input values. */
	public String target;
	/** oc: script run on press. */
	public String script;
	/** type: "menu" takes the whole width of its cell. */
	public String type;
	/** k: shortcut key '0'-'9', '*' or '#'. */
	public char key;
	/** c: text colour, -1 for the theme's. */
	public int color = -1;
	/** A number drawn on the icon (a skill level), -1 for none. */
	private int count = -1;
	/** Above 0 the item is drawn greyed out (an unavailable skill). */
	private int state;

	public final void loadAttributes(KXmlParser reader) throws Exception
	{
		String value;
		// Attributes are read before parseBody, which moves the reader past the element.
		parseBase(reader);
		if ((value = reader.getAttributeValue(null, "pic")) != null)
			setImage(Integer.parseInt(value));
		command = reader.getAttributeValue(null, "cmd");
		valueText = reader.getAttributeValue(null, "val");
		script = reader.getAttributeValue(null, "oc");
		type = reader.getAttributeValue(null, "type");
		if ((value = reader.getAttributeValue(null, "c")) != null)
			color = Integer.parseInt(value, 16);
		if ((value = reader.getAttributeValue(null, "k")) != null)
			key = value.charAt(0);
		text = Item.parseBody(reader, "a");
	}

	public final boolean isSelectable()
	{
		// An empty cmd still makes the item selectable, though press then only runs the script.
		return command != null || script != null;
	}

	public final void setCount(int count)
	{
		this.count = count;
	}

	public final void setState(int state)
	{
		this.state = state;
	}

	public final Style draw(Graphics g, Style style)
	{
		if (!visible)
			return style;
		int iconWidth = image >= 0 ? style.assets.iconWidth(image) : 0;
		// a menu item's text wraps to the cell's width (a message of any length)
		String[] lines = text == null ? new String[0] : "menu".equals(type)
			? Item.wrapLines(text, parent.innerWidth - iconWidth - 4, Style.font) : new String[] {text};
		// Always at least one line high, and never less than the icon's width.
		height = (short)Math.max(Math.max(lines.length, 1) * (Style.lineHeight + 2), iconWidth);
		width = (short)("menu".equals(type) ? parent.innerWidth
			: iconWidth + (text == null ? 0 : Style.font.stringWidth(text) + 4));
		// Moves to the next row when the item would pass the parent's inner right edge. An item
		// already at the row start stays, so an over-wide item is still placed.
		if (style.x + width > parent.innerX + parent.innerWidth && style.x > parent.innerX)
		{
			style.y += style.rowHeight;
			style.x = parent.innerX;
			style.rowHeight = 0;
		}
		// Position and row height are updated even when not drawn, so later items keep their
		// places.
		x = style.x;
		y = style.y;
		if (style.isVisible())
		{
			if (getForm().selected == this)
			{
				g.setColor(Item.palettes[Item.paletteIndex][8]);
				g.fillRect(x, y, width, height);
			}
			if (image >= 0)
				style.assets.drawIcon(g, image, x, y, Sprite.TRANS_NONE);
			if (text != null)
			{
				// The greyed state overrides the item's colour.
				g.setColor(state > 0 ? 0x808080 : color != -1 ? color : Item.palettes[Item.paletteIndex][2]);
				for (int i = 0; i < lines.length; i++)
					g.drawString(lines[i], x + iconWidth + 2, y + 1 + i * (Style.lineHeight + 2), Graphics.TOP | Graphics.LEFT);
			}
			if (count >= 0)
			{
				g.setColor(0xffffff);
				g.drawString(Integer.toString(count), x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		if (style.rowHeight < height)
			style.rowHeight = height;
		// Leaves a 3-pixel gap before the next item on the row.
		style.x += width + 3;
		return style;
	}

	/** Fire or the left soft key presses the selected item. */
	public final void activate()
	{
		BaseCanvas display = getForm().display;
		if (display.isKeyDown((byte)14) || display.isKeyDown((byte)17))
		{
			// activate runs every frame, so the keys are cleared to stop one press firing again.
			display.clearKeys();
			press();
		}
	}

	public final void onInput(int x, int y)
	{
		// Any tap presses, wherever it lands.
		press();
	}

	/**
	 * Runs the oc script, then sends "cmd[:val][:input values][:target]", the input values being
	 * those of the form's visible text inputs in order.
	 */
	public final void press()
	{
		FormPanel form = getForm();
		if (script != null)
			form.getScript().run(script);
		if (command == null || command.length() == 0)
			return;
		StringBuffer buffer = new StringBuffer(command);
		if (valueText != null)
			buffer.append(':').append(valueText);
		Vector items = FormBase.collectItems(form, null);
		for (int i = 0; i < items.size(); i++)
			if (items.elementAt(i) instanceof TextInputItem)
				buffer.append(':').append(((TextInputItem)items.elementAt(i)).value);
		if (target != null)
			buffer.append(':').append(target);
		// cmd "buy", val "7" and one input holding "3" give "buy:7:3".
		form.dispatchEvent(this, buffer.toString());
	}

	/**
	 * Takes the text up to the first {@code separator} off the front of the buffer (the whole
	 * buffer when there is none); null once the buffer is empty.
	 */
	public static String nextToken(StringBuffer buffer, char separator)
	{
		if (buffer.length() == 0)
			return null;
		String text = buffer.toString();
		int end = text.indexOf(separator);
		if (end < 0)
			end = text.length();
		// min covers the no-separator case. "a:b" gives "a", then "b", then null. "a:" gives "a",
		// then null.
		buffer.delete(0, Math.min(end + 1, text.length()));
		return text.substring(0, end);
	}
}
