/*
 * Parses a scenario entry holding a cmd_Spec= line and applies it when run. A setCC(n) command
 * replaces the global maxConcurrent setting; anything else is logged and counted as skipped. Only
 * the text after the first '=' is kept, and getText, getDescription and getHeaderLine rebuild
 * their output from it. Both execute branches set executedIndex to entryIndex and call advance, so
 * the scenario moves on whether or not the command was understood.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scenario command written as {@code cmd_Spec=...}. The only known command is {@code setCC(n)},
 * which sets {@code maxConcurrent} in the settings; any other command is skipped.
 */
public final class SpecialCommand extends ScenarioEntry {

	/**
	 * Text after the first '=' of the cmd_Spec line, e.g. setCC(5); stays null when no such line
	 * is found.
	 */
	private String commandText;

	/**
	 * Creates a special command by parsing the scenario text.
	 * @param s text to parse
	 */
	public SpecialCommand(String s) {
		super(ScenarioEntryKind.SPECIAL_COMMAND, MessageDirection.NONE);
		BufferedReader br = new BufferedReader(new StringReader(s));
		try {
			// Lines starting with // are ignored, and the loop stops at the first cmd_Spec= line.
			while (true) {
				String s1 = br.readLine();
				if (s1 == null)
					break;
				if (s1.startsWith("//"))
					continue;
				if (s1.startsWith("cmd_Spec=")) {
					int index = s1.indexOf(61);
					if (index == -1)
						break;
					commandText = s1.substring(index + 1);
					break;
				}
			}
		}
		catch (IOException ioexception) {
			ErrorDialogs.showError(ioexception, "Special command");
		}
	}
	
	/**
	 * @see unnamed.ScenarioEntry#getHeaderLine()
	 */
	@Override
	public final String getHeaderLine() {
		return "---- " + getDescription();
	}

	/**
	 * @see unnamed.ScenarioEntry#getText()
	 */
	@Override
	public final String getText() {
		StringBuilder sb = new StringBuilder();
		sb.append(System.getProperty("line.separator") + "----------" + System.getProperty("line.separator") + "cmd_Spec=" + commandText);
		sb.append(System.getProperty("line.separator"));
		return sb.toString();
	}

	/**
	 * @see unnamed.ScenarioEntry#getDescription()
	 */
	@Override
	public final String getDescription() {
		return "cmd:" + commandText;
	}

	/**
	 * @see unnamed.ScenarioEntry#getTitle()
	 */
	@Override
	public final String getTitle() {
		return getHeaderLine();
	}

	/**
	 * @see unnamed.ScenarioEntry#execute(unnamed.CallSession, unnamed.CallHost)
	 */
	@Override
	public final boolean execute(CallSession callSession, CallHost callHost) {
		// A null command takes the same skip path as an unrecognized one.
		if (commandText == null || !commandText.startsWith("setCC")) {
			SipLogger.logWarning("cmd_Spec=" + commandText + " is not a known command (setCC(n) is), it is skipped");
			super.recordAttempt();
			callHost.markChanged(this);
			callSession.executedIndex = callSession.entryIndex;
			callSession.advance();
			return true;
		}
		else {
			if (commandText.startsWith("setCC")) {
				// The non-greedy group stops at the first ')', so setCC( 8 ) gives " 8 ", which is
				// trimmed to "8". Without parentheses there is no match: the setting is left
				// alone, but the entry still counts as executed.
				Pattern ccPattern = Pattern.compile("setCC\\((.*?)\\)");
				Matcher ccMatcher = ccPattern.matcher(commandText);
				
				if (ccMatcher.find()) {
					// Starts from the current limit, so a non-integer value writes the old limit
					// back after the error dialog.
					int i = Settings.getInstance().maxConcurrent;
					String s = ccMatcher.group(1).trim();
					try {
						// The argument passes through the session's resolve before parsing.
						s = callSession.resolve(s);
						i = Integer.parseInt(s);
					}
					catch (NumberFormatException e) {
						ErrorDialogs.showError(e, "Trying to set non-integer value");
					}
					Settings.getInstance().maxConcurrent = i;
				}
			}
			super.recordExecution();
			callHost.markChanged(this);
			callSession.executedIndex = callSession.entryIndex;
			callSession.advance();
			return false;
		}
	}

	/**
	 * @see unnamed.ScenarioEntry#canRun(unnamed.CallSession)
	 */
	@Override
	public final boolean canRun(CallSession callSession) {
		return false;
	}
}
