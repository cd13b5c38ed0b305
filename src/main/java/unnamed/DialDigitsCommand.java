/*
 * Scenario entry that sends telephone keypad keys over RTP. The constructor finds the
 * cmd_DialDigits= line and splits it at ';' into the digit text and an optional PT= payload type.
 * The payload type stays -1 when it is missing, not a number, or outside 0 to 127. getWarnings
 * checks both values when the scenario is loaded. execute substitutes call variables, drops
 * non-key characters, chooses a payload type and an RTP sender, and hands the digits to a
 * DigitWriterThread. filterDialKeys, backed by KeypadCodes.keyToCode, serves both checks.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A command to dial keys, like press keys for "press 1 if ...".
 */
public final class DialDigitsCommand extends ScenarioEntry {
  /**
   * The digit text as written, possibly with [variable] references. It stays null when the
   * scenario has no cmd_DialDigits= line.
   */
  private String dialDigits;

  /**
   * <p>Build a command to dial keys.</p>
   *
   * <p>The digits to dial may include bracketed variables that are resolved when the command runs.</p>
   *
   * <pre>
   * // Comment line
   * cmd_DialDigits=<i>digits to send</i>;PT=<i>payload type</i>
   * </pre>
   *
   * @param scenario the full text of the scenario
   */
  public DialDigitsCommand(String scenario) {
    super(ScenarioEntryKind.COMMAND_RTP_DIALDIGITS, MessageDirection.NONE);

    BufferedReader read = new BufferedReader(new StringReader(scenario));

    try {
      String line;

      // Find the command line
      while ((line = read.readLine()) != null &&
        // Comment lines are skipped
        (line.startsWith("//") || !line.startsWith("cmd_DialDigits="))) {
      }

      if(line != null) {
        int equals;
        String[] extended;

        // For example, cmd_DialDigits=12#;PT=101 splits into "cmd_DialDigits=12#" and "PT=101",
        // which gives digits "12#" and payload type 101. Only the first two ';' parts are used.
        if((equals = (extended = line.split(";"))[0].indexOf('=')) == -1) {
          return;
        }

        // All of the first part beyond the '=' is text to dial
        dialDigits = extended[0].substring(equals + 1);

        // Payload range 0 to 127, anything out of range fails
        if(extended.length != 1 && (equals = extended[1].indexOf('=')) != -1) {
          // The raw text is kept so getWarnings can quote it when the number is rejected.
          payloadTypeText = extended[1].substring(equals + 1).trim();
          try {
            payloadType = Integer.parseInt(payloadTypeText);
            if(payloadType < 0 || payloadType > 127) {
              // -1 stands for "no declared type", so an out-of-range PT falls back to the call's
              // telephone-event type when the command runs.
              payloadType = -1;
            }
          }
          catch(NumberFormatException malformed) {
            payloadType = -1;
          }
        }
      }
    }
    catch (IOException ignore) {
      ErrorDialogs.showError(ignore, "Can find digits to dial");
    }
  }

  // The RTP payload number for the digits, -1 uses the call's telephone-event PT
  private int payloadType = -1;
  /**
   * Null when no PT part was given. Non-null while payloadType is -1 means a PT was given and
   * rejected; PT=-1 itself also ends up here.
   */
  private String payloadTypeText;

  /**
   * Report characters that are not telephone keys and a payload type that is out of range.
   *
   * @return any warnings to report for the command
   */
  public final List getWarnings() {
    List<String> warnings;

    warnings = new ArrayList<>();

    if(dialDigits == null || dialDigits.isEmpty()) {
      warnings.add("cmd_DialDigits has no digits to dial");
    }
    else {
      String ignored;

      // Bracketed variable references are skipped, then anything else is checked
      if(!(ignored = filterDialKeys(dialDigits.replaceAll("\\[[^\\]]*\\]", ""))).isEmpty()) {
        warnings.add("cmd_DialDigits=" + dialDigits + ": '" + ignored +
          "' are not keys. Keys are 0-9, *, # and A-D (a-d is taken as A-D)");
      }
    }

    if(payloadTypeText != null && payloadType == -1) {
      warnings.add("cmd_DialDigits PT=" + payloadTypeText + " is not a payload type (0-127)");
    }

    return warnings;
  }

  /**
   * Returns each character that keyToCode rejects with a negative code, once each, in first-seen
   * order. For example, "1xx2y" gives "xy". An empty result means every character is a key.
   */
  private static String filterDialKeys(String digits) {
    StringBuilder ignored = new StringBuilder();

    for(char it: digits.toCharArray()) {
      if(KeypadCodes.keyToCode(it) < 0 && ignored.indexOf(String.valueOf(it)) < 0) {
        ignored.append(it);
      }
    }

    return ignored.toString();
  }

  /**
   * Get the line of text that starts a command like this one is.
   *
   * @return the text that prompts this command to run
   */
  @Override
  public final String getHeaderLine() {
    return getDescription();
  }

  @Override
  public final String getText() {
    String textLine;

    // The PT part is written back only when it is valid, so a rejected PT text is not saved.
    textLine = new String(System.getProperty("line.separator") + "----------" +
      System.getProperty("line.separator") + "cmd_DialDigits=" + dialDigits);

    if(payloadType != -1) {
      textLine += ";PT=" + payloadType;
    }

    textLine += System.getProperty("line.separator");

    return textLine;
  }

  /**
   * Return the message details that the viewer can show.
   *
   * @return the full descriptive text to show in the Details panel
   */
  @Override
  public final String getDescription() {
    String dialing;

    dialing = "---- Dial=" + dialDigits;

    if(payloadType != -1) {
      dialing += ";PT=" + payloadType;
    }

    return dialing;
  }

  /**
   * Get a title for the scenario entry.
   *
   * @return a title for the scenario entry in the list
   */
  @Override
  public final String getTitle() {
    return getDescription();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean execute(CallSession call, CallHost sipHost) {
    // Already have run this step
    if(call.executedIndex == call.entryIndex) {
      // A second call on the same step returns false without sending the digits again.
      return false;
    }

    // Mark this step as run
    call.executedIndex = call.entryIndex;

    super.recordExecution();
    sipHost.markChanged(this);

    // Note the RTP mode in use
    Settings.getInstance().rtpModes.add(RtpMode.RTP_DIGIT);

    int payload;
    String resolvedDigits;
    String ignored;

    // Drop characters that are not keys
    if(!(ignored = filterDialKeys(resolvedDigits = call.resolve(dialDigits))).isEmpty()) {
      ErrorDialogs.showErrorOnce("dial-digits-keys", "cmd_DialDigits=" + dialDigits +
        " gave '" + resolvedDigits + "': '" + ignored + "' are not keys and are not dialled. Keys are 0-9, *, # and A-D.",
        "Dial digits");
      // Regather all of the valid keys
      StringBuilder rebuild = new StringBuilder();
      // Only characters with a key code are kept, in their original order; for example, "1x2"
      // becomes "12".
      for(char it: resolvedDigits.toCharArray()) {
        if(KeypadCodes.keyToCode(it) >= 0) {
          rebuild.append(it);
        }
      }
      resolvedDigits = rebuild.toString();
    }

    // A declared payload type beats the one the far end offered
    if(this.payloadType != -1) {
      payload = this.payloadType;
    }
    else {
      // With no declared type, the call's telephone-event payload number is used even when the far
      // end did not offer it; that case only raises a one-time warning.
      payload = call.telephoneEventPayload;
      if(!call.remoteOffersTelephoneEvent) {
        ErrorDialogs.showErrorOnce("dial-digits-no-te", "The far end did not offer telephone-event " +
          "(RFC 4733) in its SDP. The digits are sent with payload type " + payload + " anyway; it may not detect them.",
          "Dial digits");
      }
    }

    // The DTMF digits are or will be spilt into their own transport
    RtpSender digitSource;

    // Use the call's sender unless it is echo, digits or a video file, or does not serve this call
    if((digitSource = call.rtpSender) == null ||
       ((digitSource.sourceName.equalsIgnoreCase("echo") ||
        digitSource.sourceName.equalsIgnoreCase("digits") ||
        digitSource.isVideoFile()) || !digitSource.hasClient(call.rtpClient))) {
      // The call's sender is reused only when it serves this call's client and is not echo, digits
      // or a video file. Otherwise the host's Digits transport, created if absent, takes the
      // client.
      if((digitSource = sipHost.getTransport("Digits")) == null) {
        digitSource = sipHost.getTransportFor("Digits");
      }

      digitSource.addClient(call.rtpClient);
    }

    // Start a thread to send the digits
    if(!resolvedDigits.isEmpty()) {
      DigitWriterThread digitsThread;

      digitsThread = new DigitWriterThread(digitSource, call.rtpClient, payload, resolvedDigits);
      // The thread is added to the sender's receivers before it starts.
      digitSource.receivers.add(digitsThread);
      digitsThread.start();
    }

    // Start the shared audio receiver if there is none
    if(Settings.getInstance().loader == null) {
      (Settings.getInstance().loader = new AudioStreamReceiver()).running = true;
    }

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
