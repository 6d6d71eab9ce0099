package unnamed;

import java.util.Vector;

/**
 * Runs form scripts: calls {@code name(args)} separated by ';'. A name the form's script
 * ({@code <s>}) defines as {@code name(){calls}} runs those calls; any other goes to the
 * listeners. A call that fails is reported and skipped.
 */
public final class ScriptRunner
{
	private String script;
	private final Vector listeners = new Vector();

	public final void setScript(String script)
	{
		this.script = script;
	}

	public final void addListener(ScriptListener listener)
	{
		listeners.addElement(listener);
	}

	public final void run(String code)
	{
		StringBuffer buffer = new StringBuffer(code);
		String call;
		while ((call = KeyItem.nextToken(buffer, ';')) != null)
		{
			try
			{
				if ((call = call.trim()).length() == 0)
					continue;
				// A call without '(' makes substring throw; the catch reports it and the next call
				// runs.
				int open = call.indexOf('(');
				String name = call.substring(0, open).trim();
				// The arguments run to the last ')', so they may contain parentheses themselves.
				String args = call.substring(open + 1, call.lastIndexOf(')')).trim();
				String head = name + "(){";
				int start = script.indexOf(head);
				// A match counts only at the script start or after whitespace or '}', so a name
				// that merely ends with this one is skipped.
				while (start > 0 && script.charAt(start - 1) > ' ' && script.charAt(start - 1) != '}')
					start = script.indexOf(head, start + 1);
				if (start >= 0)
				{
					start += head.length();
					// The body ends at the first '}', so it cannot hold braces; its calls run
					// recursively.
					run(script.substring(start, script.indexOf('}', start)));
					continue;
				}
				int i = 0;
				// Listeners are asked in the order added; the first that accepts stops the search.
				while (i < listeners.size() && !((ScriptListener)listeners.elementAt(i)).call(name, args))
					i++;
				if (i == listeners.size())
					System.out.println("Нет функции: " + call);
			}
			catch (Exception e)
			{
				System.out.println("Ошибка в сценарии: " + call);
				e.printStackTrace();
			}
		}
	}
}
