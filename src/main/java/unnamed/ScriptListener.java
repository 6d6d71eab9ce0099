package unnamed;

/**
 * The functions a form's scripts can call: ope() toggles whether forms take keys and taps (the
 * game takes them otherwise), setOpe(true|false) sets it.
 */
public final class ScriptListener
{
	private final FormPanel form;

	public ScriptListener(FormPanel form)
	{
		this.form = form;
	}

	/** Runs the function {@code name}; false when there is none of that name. */
	public final boolean call(String name, String args)
	{
		if (name.equals("ope"))
			FormPanel.setEnabled(!FormPanel.isEnabled());
		else if (name.equals("setOpe"))
			FormPanel.setEnabled(args.equals("true"));
		else
			return false;
		return true;
	}
}
