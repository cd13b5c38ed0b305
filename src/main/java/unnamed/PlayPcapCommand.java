/*
 * Scenario entry cmd_PlayPcap=PATH[;duration=MS] that plays the RTP of a pcap (or a video) file to
 * the call. execute runs at most once per step: it hands the call's RTP client (its video stream
 * for a video file) to the host's sender for that file, creating the sender if the host has none,
 * for the given duration (the whole file when no duration is given), and advances the call unless
 * the call is waiting.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * A command to play the RTP of a file.
 */
public final class PlayPcapCommand extends ScenarioEntry {

  /**
   * Make a new play command.
   *
   * @param scenario the text of the command, written cmd_PlayPcap=PATH;duration=MS
   */
  public PlayPcapCommand(String scenario) {
    super(ScenarioEntryKind.COMMAND_PLAYPCAP, MessageDirection.NONE);
    BufferedReader read = new BufferedReader(new StringReader(scenario));
    try {
      String line;
      // Find the command line
      while ((line = read.readLine()) != null &&
        // Comment lines are skipped
        (line.startsWith("//") || !line.startsWith("cmd_PlayPcap="))) {
      }
      if(line != null) {
        String value = line.substring("cmd_PlayPcap=".length()).trim();
        int options = value.indexOf(";duration=");
        if(options >= 0) {
          duration = value.substring(options + ";duration=".length()).trim();
          value = value.substring(0, options).trim();
        }
        path = value;
      }
    }
    catch (IOException ioe) {
      ErrorDialogs.showError(ioe, "Update Play Pcap");
    }
  }

  // The file to play, and the playing time in ms as written (empty: the whole file)
  private String path = "";
  private String duration = "";

  @Override
  public final String getHeaderLine() {
    return "---- " + getDescription();
  }

  @Override
  public final String getText() {
    return System.getProperty("line.separator") + "----------" +
      System.getProperty("line.separator") + "cmd_PlayPcap=" + path + (duration.isEmpty() ? "" : ";duration=" + duration) +
      System.getProperty("line.separator");
  }

  @Override
  public final String getDescription() {
    return "Play " + path + (duration.isEmpty() ? "" : " for " + duration + " ms");
  }

  @Override
  public final String getTitle() {
    return getHeaderLine();
  }

  /**
   * Play the file to the call.
   *
   * @param call the call that gets the RTP
   * @param sipHost the host of the call
   * @return false if this step already ran, else true
   * @throws ScenarioException if the duration is not a number of milliseconds
   */
  @Override
  public final boolean execute(CallSession call, CallHost sipHost) throws ScenarioException {
    if(call.executedIndex == call.entryIndex) {
      return false;
    }
    call.executedIndex = call.entryIndex;

    long millis = 0;
    if(!duration.isEmpty()) {
      String resolved = call.resolve(duration);
      try {
        millis = Long.parseLong(resolved == null ? duration : resolved.trim());
      }
      catch (NumberFormatException e) {
        throw new ScenarioException("cmd_PlayPcap duration '" + duration + "' is not a number of milliseconds");
      }
    }

    super.recordExecution();
    sipHost.markChanged(this);

    Settings.getInstance().rtpModes.add(RtpMode.RTP_pcap);

    // Use the host's sender for this file, creating it if needed
    if((call.rtpSender = sipHost.getTransport(path)) == null) {
      call.rtpSender = sipHost.getTransportFor(path);
    }

    // Hand over the client for the packets to play: a video file goes to the call's video stream
    SrtpSession client = call.rtpSender.isVideoFile() ? call.videoClient : call.rtpClient;
    if(client == null && call.rtpSender.isVideoFile()) {
      SipLogger.logWarning("Call " + call.callId + ": the other side offers no H.264 video (or the call has no [video_port]); " + path + " is not sent");
    }
    else if(millis > 0) {
      call.rtpSender.addClient(client, millis);
    }
    else {
      call.rtpSender.addClient(client);
    }

    // Move on unless the call is waiting
    if(!call.isWaiting()) {
      call.advance();
    }
    return true;
  }

  @Override
  public final boolean canRun(CallSession callSession) {
    return false;
  }
}
