/*
 * Scenario entry that marks the start of a new dialog without sending any message. The constructor
 * reads through the scenario text for the cmd_NewDialog line. getText writes the entry back as a
 * separator line followed by cmd_NewDialog, while title, header and description are fixed text.
 * execute records the run with the entry and with the host, then moves the call on. canRun reports
 * false, so the entry is never triggered by hand.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * A command to start a new dialog.
 */
public final class NewDialogCommand extends ScenarioEntry {
  /**
   * <p>Create a new command to start a new dialog.</p>
   *
   * <p>The command creates a new dialog without sending any message.</p>
   *
   * @param scenario the text of the entire scenario
   */
  public NewDialogCommand(String scenario) {
    super(ScenarioEntryKind.NEW_DIALOG, MessageDirection.NONE);

    BufferedReader read = new BufferedReader(new StringReader(scenario));

    try {
      String line;

      // Find the command line
      while ((line = read.readLine()) != null && // Comment lines are skipped
        (line.startsWith("//") || !line.startsWith("cmd_NewDialog"))) {
      }
    }
    catch (IOException ignore) {
      // A read failure is shown to the user and construction still completes.
      ErrorDialogs.showError(ignore, "Update New Dialog");
    }
  }

  /**
   * Get the line of text that starts a command like this one is.
   *
   * @return the text that prompts this command to run
   */
  @Override
  public final String getHeaderLine() {
    return "New Dialog";
  }

  /**
   * Get the text that specifies this command.
   *
   * @return the text that commands this
   */
  @Override
  public final String getText() {
    String textLine;

    // The dashed line written before the command separates it from the entry above when the
    // scenario text is rebuilt.
    textLine = new String(System.getProperty("line.separator") + "----------" +
      System.getProperty("line.separator") + "cmd_NewDialog" +
      System.getProperty("line.separator"));

    return textLine;
  }

  /**
   * Return the message details that the viewer can show.
   *
   * @return the full descriptive text to show in the Details panel
   */
  @Override
  public final String getDescription() {
    return "New Dialog";
  }

  /**
   * Get a title for the scenario entry.
   *
   * @return a title for the scenario entry in the list
   */
  @Override
  public final String getTitle() {
    return "New Dialog";
  }

  /**
   * Start a new dialog without sending anything.
   *
   * @param call the call running the scenario
   * @param sipHost the host of the call
   * @return true as the command always runs
   */
  @Override
  public final boolean execute(CallSession call, CallHost sipHost) {
    // Mark this step as run
    call.executedIndex = call.entryIndex;

    super.recordExecution();
    sipHost.markChanged(this);

    // Move on to the next step
    call.advance();

    // Unlike the RTP commands, there is no check of executedIndex against entryIndex, so a repeat
    // call on the same step records the run again and advances again.
    return true;
  }

  /**
   * Determine if this command can be triggered manually.
   *
   * @param callSession the call that might run this command
   * @return true if {@code callSession} can run this
   */
  @Override
  public final boolean canRun(CallSession callSession) {
    // Always false, so the entry only runs as part of the scenario.
    return false;
  }
}
