/*
 * Holds an unconditional jump read from a goto= line. execute moves the call leg to the named
 * label, and the entry never runs on message events.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * goto permits to go from the current step to a targetted step
 * specified by a label=. Syntax: goto=&lt;label>
 */
public final class GotoStatement extends ScenarioEntry {

	private String targetLabel;				// label for the step where to go


	/**
	 * Constructor
	 * @param entryText the text of the goto entry
	 */
	public GotoStatement (String entryText) {

		super(ScenarioEntryKind.GOTO, MessageDirection.NONE);
		String line;
		int i;
		BufferedReader input = new BufferedReader (new StringReader(entryText));

		// parse the text to retrieve the target label
		try {
			// Comment lines and any other lines before the first goto= line are skipped; without
			// such a line, targetLabel stays null.
			do {
				line = input.readLine();
				if (line == null) {
					return;
				}
			} while (line.startsWith("//") || !line.startsWith("goto="));
			i = line.indexOf('=');				// = special character
			if (i == -1) {
				targetLabel = "";
			}
			else {
				// Everything after the first '=' is kept untrimmed, so "goto= end" targets " end".
				targetLabel = line.substring(i + 1);
			}
		} catch (IOException ioe) {
			ErrorDialogs.showError(ioe, "Update Messages");
		}
	}


	/**
	 * Get the header line of the entry
	 */
	@Override
	public final String getHeaderLine() {

		return getDescription();
	}


	/**
	 * Get the full text of the step
	 */
	@Override
	public final String getText() {

		return new String(System.getProperty("line.separator") + "----------" +
					System.getProperty("line.separator") + "goto=" + targetLabel + System.getProperty("line.separator"));
	}


	/**
	 * Get the description of the step (as presented to the user)
	 * @return a description of the step
	 */
	@Override
	public final String getDescription() {

		return "goto " + targetLabel;
	}


	/**
	 * Get the title of the step (as presented to the user)
	 * @return title of the step
	 */
	@Override
	public final String getTitle() {

		return getDescription();
	}


	/**
	 * Execution of the goto statement: throw an exception if the label does
	 * not exist in the scenario
	 * @param c the call leg UAC/UAS
	 * @param host the run the call belongs to
	 */
	@Override
	public final boolean execute(CallSession c, CallHost host) throws ScenarioException {

		// record the execution of the statement
		super.recordExecution();
		// The execution is recorded before the jump, so it counts even when the label is missing
		// and the exception below is thrown.
		host.markChanged(this);

		// goToLabel moves the leg itself, so no advance follows; a null result is reported as a
		// label missing from the scenario.
		if (c.goToLabel(targetLabel) == null) {
			throw new ScenarioException("goto: the label '" + targetLabel + "' does not exist in the scenario");
		}

		return true;
	}


	/**
	 * Determine if the entry can be run if it is encountered when UAC/UAS sends a message
	 */
	@Override
	public final boolean canRun(CallSession callLeg) {

		// no operation
		return false;
	}
}
