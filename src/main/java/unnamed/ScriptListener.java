package unnamed;

/**
 * The functions a form's scripts can call: ope() toggles whether forms take keys and taps (the
 * game takes them otherwise), setOpe(true|false) sets it. On the key binding page: pick() takes
 * the selected cell, put() puts it into the selected slot, keys(name) gives item name the values
 * of slots 0a..17a as its val.
 * show(name) shows the form's panel of that name (hiding its named neighbours) or opens its inner
 * form of that name; cmd(command) sends a command as a button does. On the settings page:
 * next(n) moves the selected option to its next value among the texts TextRenderer.labels[n],
 * vals(name) gives item name the values of options 0..20 as its val.
 */
public final class ScriptListener
{
	private final FormPanel form;
	private KeyItem picked;

	public ScriptListener(FormPanel form)
	{
		this.form = form;
	}

	/** Runs the function {@code name}; false when there is none of that name. */
	public final boolean call(String name, String args)
	{
		// Names are tried in this order; show with no panel of that name falls through to the
		// inner form.
		if (name.equals("ope"))
			FormPanel.setEnabled(!FormPanel.isEnabled());
		else if (name.equals("setOpe"))
			FormPanel.setEnabled(args.equals("true"));
		else if (name.equals("show") && form.findPanel(args) != null)
			form.showPanel(form.findPanel(args));
		else if (name.equals("show"))
			form.setSubForm(form.findChild(args));
		else if (name.equals("cmd"))
			form.dispatchEvent(null, args);
		else if (name.equals("pick"))
		{
			// the cells' icons carry no text: the title names the picked one
			picked = (KeyItem)form.selected;
			form.title = label(picked);
		}
		else if (name.equals("put"))
			put((KeyItem)form.selected);
		else if (name.equals("keys"))
			join(args, 18, "a");
		else if (name.equals("next"))
		{
			// args indexes TextRenderer.labels; the option's valueText must hold a decimal index
			// into that list.
			String[] texts = TextRenderer.labels[Integer.parseInt(args)];
			KeyItem option = (KeyItem)form.selected;
			// Wraps to 0 after the last text, e.g. value 3 of the 4 view modes gives 0.
			int value = (Integer.parseInt(option.valueText) + 1) % texts.length;
			option.valueText = Integer.toString(value);
			option.text = texts[value];
		}
		else if (name.equals("vals"))
			join(args, 21, "");
		else
			return false;
		// Every matched name counts as handled, so listeners added later are not asked.
		return true;
	}

	/** Gives item name the values of items 0..count-1 (named with the suffix) joined by ':' as its val. */
	private void join(String name, int count, String suffix)
	{
		StringBuffer values = new StringBuffer();
		// Example: count 3 and suffix "a" give "v0:v1:v2" from items 0a, 1a and 2a; each item must
		// exist and be a KeyItem.
		for (int i = 0; i < count; i++)
			values.append(i == 0 ? "" : ":").append(((KeyItem)form.findItem(i + suffix)).valueText);
		((KeyItem)form.findItem(name)).valueText = values.toString();
	}

	/** A picked cell's value (its name), icon and label go to the slot; an empty cell empties it. */
	private void put(KeyItem slot)
	{
		if (picked == null)
			return;
		// An empty cell's val starts with ':'; the slot then gets -1 as both value and icon.
		boolean empty = picked.valueText.startsWith(":");
		slot.valueText = empty ? "-1" : picked.name;
		slot.setImage(empty ? -1 : picked.image);
		slot.text = label(picked);
		// A pick is used once; put without a new pick does nothing.
		picked = null;
	}

	/** A cell's name: its val is "name:description", ":" for an empty cell. */
	private static String label(KeyItem cell)
	{
		// An empty cell shows the fixed text; any other shows the part of its val before the first
		// ':'.
		return cell.valueText.startsWith(":") ? "пусто" : KeyItem.nextToken(new StringBuffer(cell.valueText), ':');
	}
}
