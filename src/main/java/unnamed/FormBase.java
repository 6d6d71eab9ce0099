package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.kxml2.io.KXmlParser;

/**
 * An item that holds items: a form, a table row (tr), a cell (td) or a list. A row lays its
 * children out as columns across the width of its parent; a cell lets its items flow in rows.
 */
public class FormBase extends Item
{
	public int itemCount;
	Item[] items = new Item[4];
	/** Parser depth of the form's element, so nested forms do not end its parsing. */
	int parseDepth;
	private boolean row;
	/** A cell's "w": pixels, or a percentage of the row as a negative number; 0 shares the rest. */
	private short cellWidth;

	/** Parses a page: the stream's root element, a {@code tag} element, becomes this form. */
	public final void loadForm(InputStream in, String tag) throws Exception
	{
		KXmlParser reader = new KXmlParser();
		reader.setInput(in, "UTF-8");
		reader.nextTag();
		// Throws unless the root element is tag. The cast that follows needs this object to be a
		// FormPanel.
		reader.require(KXmlParser.START_TAG, null, tag);
		((FormPanel)this).parse(reader);
	}

	/**
	 * Builds the item of the element the reader is on and adds it; leaves the reader on the
	 * element's end tag. Tags: tr, td, a, i (text input), list; others are skipped.
	 */
	public final void parseChild(KXmlParser reader) throws Exception
	{
		String tag = reader.getName();
		Item item;
		if (tag.equals("a"))
			((KeyItem)(item = new KeyItem())).loadAttributes(reader);
		else if (tag.equals("i"))
			((TextInputItem)(item = new TextInputItem(this))).loadAttributes(reader);
		else if (tag.equals("tr") || tag.equals("td") || tag.equals("list"))
		{
			// Only a list becomes a ListWidget. Only tr lays its children out as columns.
			FormBase box = tag.equals("list") ? new ListWidget() : new FormBase();
			box.row = tag.equals("tr");
			box.parseBase(reader);
			// "30%" is stored as -30 and "40" as 40. parseShort throws on any other text.
			String value = reader.getAttributeValue(null, "w");
			if (value != null)
				box.cellWidth = value.endsWith("%")
					? (short)-Short.parseShort(value.substring(0, value.length() - 1))
					: Short.parseShort(value);
			// The depth of this start tag, so the loop stops at its own end tag and not at a
			// nested one. Text events are skipped.
			int depth = reader.getDepth();
			while (reader.next() != KXmlParser.END_TAG || reader.getDepth() != depth)
				if (reader.getEventType() == KXmlParser.START_TAG)
					box.parseChild(reader);
			item = box;
		}
		else
		{
			// An unknown tag is passed over and adds no item.
			Item.parseBody(reader, tag);
			return;
		}
		insertItem(item, itemCount);
	}

	public void insertItem(Item item, int index)
	{
		if (itemCount == items.length)
		{
			// Capacity doubles from 4: 4, 8, 16.
			Item[] grown = new Item[itemCount * 2];
			System.arraycopy(items, 0, grown, 0, itemCount);
			items = grown;
		}
		// index must be 0..itemCount. Items from index on move up by one.
		System.arraycopy(items, index, items, index + 1, itemCount - index);
		items[index] = item;
		itemCount++;
		item.parent = this;
	}

	public final Item getItem(int index)
	{
		return items[index];
	}

	/** The first item of this name, searched through rows, cells and lists. */
	public final Item findItem(String name)
	{
		for (int i = 0; i < itemCount; i++)
		{
			// Depth-first: a match inside an earlier container beats a later sibling.
			Item item = items[i], found;
			if (name.equals(item.name))
				return item;
			if (item instanceof FormBase && (found = ((FormBase)item).findItem(name)) != null)
				return found;
		}
		return null;
	}

	/** The first row, cell or list of this name. */
	public final FormBase findPanel(String name)
	{
		Item item = findItem(name);
		return item instanceof FormBase ? (FormBase)item : null;
	}

	/** Shows a panel and hides the other named panels beside it; the selection starts over. */
	public final void showPanel(FormBase panel)
	{
		// The panel must sit directly in a FormBase. Unnamed or non-container siblings keep their
		// visibility.
		FormBase owner = (FormBase)panel.parent;
		for (int i = 0; i < owner.itemCount; i++)
		{
			Item item = owner.items[i];
			if (item instanceof FormBase && item.name != null)
				item.visible = item == panel;
		}
		// The selection is dropped, since the selected item may now be hidden.
		getForm().selected = null;
	}

	/** Adds to {@code items} (made when null) the visible selectable items of {@code base}, in order. */
	public static Vector collectItems(FormBase base, Vector items)
	{
		if (items == null)
			items = new Vector();
		for (int i = 0; i < base.itemCount; i++)
		{
			Item item = base.items[i];
			// A hidden container hides everything inside it, both from drawing and from selection.
			if (!item.visible)
				continue;
			if (item instanceof FormBase)
				collectItems((FormBase)item, items);
			else if (item.isSelectable())
				items.addElement(item);
		}
		return items;
	}

	public Style draw(Graphics g, Style style)
	{
		if (!visible)
			return style;
		// Non-row containers draw their children in flow, sharing one cursor.
		if (!row)
		{
			for (int i = 0; i < itemCount; i++)
				style = items[i].draw(g, style);
			return style;
		}
		startBlock(style);
		// First pass: fixed and percent widths come off free, and unset cells are counted.
		// Example: width 200 with cells "50", "25%" and one unset leaves 100 for that one.
		int free = width, shared = 0;
		for (int i = 0; i < itemCount; i++)
		{
			int w = columnWidth(items[i]);
			if (w == 0)
				shared++;
			free -= w;
		}
		int left = x;
		for (int i = 0; i < itemCount; i++)
		{
			Item cell = items[i];
			int w = columnWidth(cell);
			// shared is at least 1 here, because this cell was counted. The remainder is unused:
			// 100 over 3 gives 33 each, with 1 pixel left over.
			if (w == 0)
				w = free / shared;
			// Only container cells get the column box; other items draw at the cursor.
			if (cell instanceof FormBase)
			{
				cell.x = cell.innerX = (short)left;
				cell.y = cell.innerY = y;
				cell.width = cell.innerWidth = (short)w;
			}
			style.x = (short)left;
			style.y = y;
			style.rowHeight = 0;
			style = cell.draw(g, style);
			// The row takes the height of its tallest cell.
			int h = style.y + style.rowHeight - y;
			if (h > height)
				height = (short)h;
			left += w;
		}
		return endBlock(style);
	}

	private int columnWidth(Item cell)
	{
		short w = cell instanceof FormBase ? ((FormBase)cell).cellWidth : 0;
		// A negative value is a percentage of the row: -25 with width 200 gives 50.
		return w < 0 ? width * -w / 100 : w;
	}

	/** Starts a block on a new line across the parent's inner width; the cursor is at its top left. */
	final void startBlock(Style style)
	{
		// A cursor in mid-line first moves down past the current line.
		if (style.x > parent.innerX)
			style.y += style.rowHeight;
		x = innerX = style.x = parent.innerX;
		y = innerY = style.y;
		width = innerWidth = parent.innerWidth;
		height = 0;
		style.rowHeight = 0;
	}

	/** Ends a block: the cursor goes to the start of a new line below it. */
	final Style endBlock(Style style)
	{
		innerHeight = height;
		style.x = parent.innerX;
		style.y = (short)(y + height);
		style.rowHeight = 0;
		return style;
	}
}
