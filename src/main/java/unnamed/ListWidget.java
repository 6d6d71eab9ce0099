package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list of items (chat lines) across the width of its parent, newest usually inserted first;
 * it keeps at most {@code maxItems} of them once a limit is set.
 */
public final class ListWidget extends FormBase
{
	private int maxItems;

	public final void insertItem(Item item, int index)
	{
		super.insertItem(item, index);
		// Trims from the end, which drops the oldest when new items go in at 0. A limit of 0 means
		// none.
		if (maxItems > 0)
			while (itemCount > maxItems)
				removeAt(itemCount - 1);
	}

	public final void removeAt(int index)
	{
		// --itemCount - index is the number of items after index. The freed last slot is then
		// cleared.
		System.arraycopy(items, index + 1, items, index, --itemCount - index);
		items[itemCount] = null;
	}

	public final void clearItems()
	{
		while (itemCount > 0)
			items[--itemCount] = null;
	}

	public final void setMaxItems(int maxItems)
	{
		this.maxItems = maxItems;
	}

	public final Style draw(Graphics g, Style style)
	{
		if (!visible)
			return style;
		startBlock(style);
		for (int i = 0; i < itemCount; i++)
			style = items[i].draw(g, style);
		// From the block's top to the bottom of the last row.
		height = (short)(style.y + style.rowHeight - y);
		return endBlock(style);
	}
}
