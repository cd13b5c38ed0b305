/*
 * Marks a jump target named by a label= line. Executing it only records the pass and moves to the
 * next step. ConditionStatement.canRun reads its public name field to check that a target exists.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Label statement.
 * Label: a step can be labeled so that other steps (goto, condition) can
 * jump to it.
 * Syntax: label=&lt;name>
 */
public final class LabelStatement extends ScenarioEntry {

	/**
	 * Public and untrimmed, and ConditionStatement compares it with equals, so spaces after label=
	 * make it differ from a trimmed condition target.
	 */
	public String name;			// label name


	/**
	 * Constructor
	 * @param entryText the text of the label entry
	 */
	public LabelStatement (String entryText) {
		
		super(ScenarioEntryKind.LABEL, MessageDirection.NONE);
		String line;
		int i;
		BufferedReader input = new BufferedReader (new StringReader(entryText));

		// parse the text to retrieve the label name
		try {
			// Lines before the first label= line are skipped; with no such line, name stays null
			// and getDescription shows "null:".
			do {
				line = input.readLine();
				if (line == null) {
					return;
				}
			} while (line.startsWith("//") || !line.startsWith("label="));
			i = line.indexOf('=');				// = special character
			if (i == -1) {
				name = "";
			}
			else {
				name = line.substring (i + 1);
			}
		} catch (IOException ioe) {
			ErrorDialogs.showError(ioe, "Label entry");
		}
	}


	/**
	 * Get the label name
	 * @return the name of the label
	 */
	@Override
	public final String getName() {

		return name;
	}


	/**
	 * Get the header line of the entry
	 */
	@Override
	public final String getHeaderLine() {
		
		return getDescription();
	}


	/**
	 * Get the text of the label to be saved to the file
	 */
	@Override
	public final String getText() {

		return new String(System.getProperty("line.separator") + "----------" +
					System.getProperty("line.separator") + "label=" + name + System.getProperty("line.separator"));
	}

	
	/**
	 * Get the description of the label (as presented to the user)
	 * @return description of the label
	 */
	@Override
	public final String getDescription() {

		// label=end is shown as "end:".
		return name + ":";
	}
		
	
	/**
	 * Get the title of the label (as presented to the user)
	 * @return title of the label
	 */
	@Override
	public final String getTitle() {

		return getDescription();
	}


	/**
	 * A label does nothing but mark a place for jumps (goto, condition):
	 * go to the next step. Always return true.
	 * @param c the call leg UAC/UAS
	 * @param host the run the call belongs to
	 */
	@Override
	public final boolean execute(CallSession c, CallHost host) {
		
		// record the execution of the statement
		super.recordExecution();
		host.markChanged(this);

		// no operation: go to next step
		c.executedIndex = c.entryIndex;
		c.advance();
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
