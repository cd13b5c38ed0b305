/*
 * Scenario entry that switches a call's RTP handling to echo. The constructor scans the scenario
 * for the cmd_RTPEcho line, and getText writes it back after a dashed separator line. execute runs
 * at most once per step. It replaces the call's RTP sender with the host's Echo transport,
 * creating that transport if the host has none, and attaches the call's RTP client to the
 * transport; the RTP reader echoes while the RTP modes hold RTP_echo. Finally it advances the call
 * unless the call is waiting.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * A command to run RTP in echo mode.
 */
public final class RtpEchoCommand extends ScenarioEntry {
  /**
   * Create a new command to echo RTP packets from the far end.
   *
   * @param scenario the text of the whole scenario to load up
   */
  public RtpEchoCommand(String scenario) {
    super(ScenarioEntryKind.COMMAND_RTP_ECHO, MessageDirection.NONE);

    BufferedReader read = new BufferedReader(new StringReader(scenario));

    try {
      String line;

      // Find the command line
      while ((line = read.readLine()) != null &&
        // Comment lines are skipped
        (line.startsWith("//") || !line.startsWith("cmd_RTPEcho"))) {
      }
    }
    catch (IOException ioe) {
      ErrorDialogs.showError(ioe, "Update RTP Echo");
    }
  }

  /**
   * Get the line of text that starts a command like this one.
   *
   * @return the text that prompts this command to run
   */
  @Override
  public final String getHeaderLine() {
    return "---- RTP Echo";
  }

  /**
   * Get the text that specifies this command.
   *
   * @return the text that commands this
   */
  @Override
  public final String getText() {
    String textLine;

    textLine = new String(System.getProperty("line.separator") + "----------" +
      System.getProperty("line.separator") + "cmd_RTPEcho" +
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
    return "---- RTP Echo";
  }

  /**
   * Get a title for the scenario entry.
   *
   * @return a title for the scenario entry in the list
   */
  @Override
  public final String getTitle() {
    return "---- RTP Echo";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean execute(CallSession call, CallHost sipHost) {
    // A second call on the same step returns false, so the transport is not set up twice.
    if(call.executedIndex == call.entryIndex) {
      return false;
    }

    // Mark this step as run
    call.executedIndex = call.entryIndex;

    super.recordExecution();
    sipHost.markChanged(this);

    Settings.getInstance().rtpModes.add(RtpMode.RTP_echo);

    // Use the host's echo transport, creating it if needed
    if((call.rtpSender = sipHost.getTransport("Echo")) == null) {
      call.rtpSender = sipHost.getTransportFor("Echo");
    }

    // Hand over the client for packets to process
    // The echo itself is done where the RTP is read, while the RTP modes hold RTP_echo.
    call.rtpSender.addClient(call.rtpClient);

    // Move on unless the call is waiting
    if(!call.isWaiting()) {
      call.advance();
    }
    else {
      // Next it'll be ignored cleanly
      call.executedIndex = call.entryIndex;
    }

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
