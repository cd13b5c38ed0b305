/*
 * Scenario entry that switches a call's RTP handling to speech. The constructor scans the scenario
 * for the cmd_RTPSpeech line, and getText writes it back after a dashed separator line. execute
 * runs at most once per step. It has the host forget the call key for the call's RTP client, then
 * makes the host's Speech transport the call's sender, creating it if absent. It attaches the
 * client to that transport and starts the shared AudioStreamReceiver if none exists yet. It then
 * advances the call unless the call is waiting.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * A command to run RTP in speech mode.
 */
public final class RtpSpeechCommand extends ScenarioEntry {
  /**
   * Create a new command to run RTP speech.
   *
   * @param scenario the text of the whole scenario to load up
   */
  public RtpSpeechCommand(String scenario) {
    super(ScenarioEntryKind.COMMAND_RTP_SPEECH, MessageDirection.NONE);

    BufferedReader read = new BufferedReader(new StringReader(scenario));

    try {
      String line;

      // Find the command line
      while ((line = read.readLine()) != null &&
        // Comment lines are skipped
        (line.startsWith("//") || !line.startsWith("cmd_RTPSpeech"))) {
      }
    }
    catch (IOException ioe) {
      ErrorDialogs.showError(ioe, "Update RTP speech");
    }
  }

  /**
   * Get the line of text that starts a command like this one.
   *
   * @return the text that prompts this command to run
   */
  @Override
  public final String getHeaderLine() {
    return "---- RTP Speech";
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
      System.getProperty("line.separator") + "cmd_RTPSpeech" +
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
    return "---- RTP Speech";
  }

  /**
   * Get a title for the scenario entry.
   *
   * @return a title for the scenario entry in the list
   */
  @Override
  public final String getTitle() {
    return "---- RTP Speech";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean execute(CallSession call, CallHost sipHost) {
    if(call.executedIndex == call.entryIndex) {
      // A second call on the same step returns false, so the transport is not set up twice.
      return false;
    }
    // Mark this step as run
    call.executedIndex = call.entryIndex;

    super.recordExecution();
    sipHost.markChanged(this);

    // This runs before the client is attached to the Speech transport below.
    sipHost.forgetCallKey(call.rtpClient);

    Settings.getInstance().rtpModes.add(RtpMode.RTP_speech);

    // Use the host's speech transport, creating it if needed
    if((call.rtpSender = sipHost.getTransport("Speech")) == null) {
      call.rtpSender = sipHost.getTransportFor("Speech");
    }

    // Hand over the client for packets to process
    call.rtpSender.addClient(call.rtpClient);

    // Start the shared audio receiver if there is none
    if(Settings.getInstance().loader == null) {
      (Settings.getInstance().loader = new AudioStreamReceiver()).running = true;
    }

    // Move on unless the call is waiting
    if(!call.isWaiting()) {
      // While the call waits, executedIndex stays on this step, so the check at the top makes repeat
      // calls return false.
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
