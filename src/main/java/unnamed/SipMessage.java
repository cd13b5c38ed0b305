package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A SIP message entry in a scenario list: the text sent on the wire and the text shown. */
public final class SipMessage extends ScenarioEntry {
  /**
   * Set by a '*' on the direction line; reported by isOptional and written back as '*' by
   * getHeaderLine and getText.
   */
  private boolean marked;
  /**
   * Written back as ';retrans'; when set, execute calls markRetransmit after sending.
   */
  public boolean retransmit;

  /**
   * Entries before splitIndex are the ones earlier than this message and the rest are the ones
   * after it. splitIndex is clamped to the history size: with 5 entries and splitIndex 7, all 5
   * come before and none after. The lists are new, but the entries in them are shared, so rewrites
   * to an earlier INVITE reach the scenario.
   */
  public SipMessage(ScenarioEntryKind kind, MessageDirection direction, boolean marked, String request,
      boolean retransmit, List history, int splitIndex) {
    this(kind, direction, marked, request, retransmit,
        history == null ? null : new ArrayList(history.subList(0, Math.min(splitIndex, history.size()))),
        history == null ? null
            : new ArrayList(history.subList(Math.min(splitIndex, history.size()), history.size())),
        history);
  }

  /** Builds a message from a template: outgoing requests and responses get the built-in text,
   * rewritten for the dialog; incoming ones keep the given first line. */
  private SipMessage(ScenarioEntryKind kind, MessageDirection direction, boolean marked, String request,
      boolean retransmit, List precedingEntries, List followingEntries, List history) {
    super(kind, direction);
    this.marked = marked;
    String text;
    if (direction == MessageDirection.OUT) {
      String template;
      if (kind == ScenarioEntryKind.REQUEST) {
        // Request templates carry CSeq [cseq+1], or [cseq] for ACK and CANCEL, plus
        // branch=[branch]; applyDialogRules later adjusts both to the dialog.
        if (request.equals("INVITE")) {
          template = "[request] sip:[toUsername]@[remote_ip]:[remote_port];transport=[transport] SIP/2.0\r\n"
              + "Via: SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]\r\n"
              + "From: <sip:[fromUsername]@[remote_ip]:[remote_port]>;tag=452352542352354325\r\n"
              + "To: <sip:[toUsername]@[remote_ip]:[remote_port]>;[peer_tag_param]\r\n"
              + "Call-ID: [call_number].[run_tag]@[local_ip]\r\n" + "CSeq: [cseq+1] [request]\r\n"
              + "Max-Forwards: 70\r\n"
              + "Contact: <sip:[fromUsername]@[local_ip]:[local_port];transport=[transport]>\r\n"
              + "User-Agent: SIPInspector_v_[ver]\r\n" + "Content-Type: application/sdp\r\n"
              + "Content-Length: [len]\r\n\r\n"
              + "v=0\r\no=111 843670094 843670094 IN [IP_ver] [local_ip_sdp]\r\ns=-\r\nc=IN [IP_ver] [local_ip_sdp]\r\nt=0 0\r\na=sendrecv\r\nm=audio [media_port] RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\n";
        } else if (request.equals("REGISTER")) {
          template = "[request] sip:[fromUsername]@[remote_ip]:[remote_port];transport=[transport] SIP/2.0\r\n"
              + "Via: SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]\r\n"
              + "From: <sip:[fromUsername]@[remote_ip]:[remote_port]>;tag=24417923471779367133\r\nTo: <sip:[fromUsername]@[remote_ip]:[remote_port]>\r\n"
              + "Call-ID: [call_number].[run_tag]@[local_ip]\r\n" + "CSeq: [cseq+1] [request]\r\n"
              + "Max-Forwards: 70\r\n"
              + "Contact: <sip:[fromUsername]@[local_ip]:[local_port];transport=[transport]>\r\n"
              + "User-Agent: SIPInspector_v_[ver]\r\n" + "Content-Length: [len]\r\n\r\n";
        } else if (request.equals("ACK")) {
          template = "[request] sip:[toUsername]@[remote_ip]:[remote_port];transport=[transport] SIP/2.0\r\n"
              + "Via: SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]\r\n"
              + "From: <sip:[fromUsername]@[remote_ip]:[remote_port]>;tag=452352542352354325\r\n"
              + "To: <sip:[toUsername]@[remote_ip]:[remote_port]>;[peer_tag_param]\r\n"
              + "Call-ID: [call_number].[run_tag]@[local_ip]\r\n" + "CSeq: [cseq] [request]\r\n"
              + "Max-Forwards: 70\r\n"
              + "Contact: <sip:[fromUsername]@[local_ip]:[local_port];transport=[transport]>\r\n"
              + "User-Agent: SIPInspector_v_[ver]\r\n" + "Content-Length: 0\r\n\r\n";
        } else if (request.equals("CANCEL")) {
          template = "[request] sip:[toUsername]@[remote_ip]:[remote_port];transport=[transport] SIP/2.0\r\n"
              + "Via: SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]\r\n"
              + "From: <sip:[fromUsername]@[remote_ip]:[remote_port]>;tag=452352542352354325\r\n"
              + "To: <sip:[toUsername]@[remote_ip]:[remote_port]>\r\n"
              + "Call-ID: [call_number].[run_tag]@[local_ip]\r\n" + "CSeq: [cseq] [request]\r\n"
              + "Max-Forwards: 70\r\n"
              + "Contact: <sip:[fromUsername]@[local_ip]:[local_port];transport=[transport]>\r\n"
              + "User-Agent: SIPInspector_v_[ver]\r\n" + "Content-Length: 0\r\n\r\n";
        } else if (request.equals("PRACK")) {
          template = "[request] sip:[toUsername]@[remote_ip]:[remote_port];transport=[transport] SIP/2.0\r\n"
              + "Via: SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]\r\n"
              + "From: <sip:[fromUsername]@[remote_ip]:[remote_port]>;tag=452352542352354325\r\n"
              + "To: <sip:[toUsername]@[remote_ip]:[remote_port]>\r\n"
              + "Call-ID: [call_number].[run_tag]@[local_ip]\r\n" + "CSeq: [cseq+1] [request]\r\n"
              + "RAck: [val_last_RSeq:] [val_last_CSeq:]\r\n" + "Max-Forwards: 70\r\n"
              + "Contact: <sip:[fromUsername]@[local_ip]:[local_port];transport=[transport]>\r\n"
              + "User-Agent: SIPInspector_v_[ver]\r\n" + "Content-Length: 0\r\n\r\n";
        } else {
          template = "[request] sip:[toUsername]@[remote_ip]:[remote_port];transport=[transport] SIP/2.0\r\n"
              + "Via: SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]\r\n"
              + "From: <sip:[fromUsername]@[remote_ip]:[remote_port]>;tag=452352542352354325\r\n"
              + "To: <sip:[toUsername]@[remote_ip]:[remote_port]>;[peer_tag_param]\r\n"
              + "Call-ID: [call_number].[run_tag]@[local_ip]\r\n" + "CSeq: [cseq+1] [request]\r\n"
              + "Max-Forwards: 70\r\n"
              + "Contact: <sip:[fromUsername]@[local_ip]:[local_port];transport=[transport]>\r\n"
              + "User-Agent: SIPInspector_v_[ver]\r\n" + "Content-Length: 0\r\n\r\n";
        }
      } else {
        // The response template takes Via, From, To, Call-ID and CSeq from [last_...] placeholders
        // and appends a tag to the To line.
        template = "SIP/2.0 [request]\r\n[last_Via:]\r\n[last_From:]\r\n[last_To:];tag=[call_number]\r\n[last_Call-ID:]\r\n[last_CSeq:]\r\nUser-Agent: SIPInspector_v_[ver]\r\nContact: <sip:[local_ip]:[local_port];transport=[transport]>\r\nContent-Length: 0\r\n\r\n";
      }
      // [request] is filled before the rules run, so the method or status also appears in the CSeq
      // line that the rules rewrite.
      String filled = template.replace("[request]", request);
      if (kind == ScenarioEntryKind.REQUEST) {
        text = SipDialogRewriter.applyDialogRules(filled, request, precedingEntries, history);
      } else {
        // The status passed on is its first three characters after any 'SIP/2.0 ' prefix; for
        // example, 'SIP/2.0 407 Proxy Authentication Required' gives '407'.
        String status = request.startsWith("SIP/2.0 ") ? request.substring(8) : request;
        text = SipDialogRewriter.applyChallenge(filled, status.length() >= 3 ? status.substring(0, 3) : status,
            followingEntries);
      }
    } else {
      // An incoming entry keeps the given line as its whole text, with 'SIP/2.0 ' added to a
      // response line when it is missing.
      text = kind == ScenarioEntryKind.RESPONSE && !request.startsWith("SIP/2.0 ") ? "SIP/2.0 " + request : request;
    }
    // Puts the mark before every CRLF of rawText, while wire keeps the plain text.
    wire = new StringBuilder(text);
    rawText = new StringBuilder(text.replace("\r\n", "\u21b5\r\n"));
    this.retransmit = retransmit;
  }

  /**
   * Parses edited scenario text. Lines starting with // and blank lines before the start line are
   * skipped. The first remaining line is the direction line with its flags, and the next one is
   * the start line. Marks are removed first, so both copies are rebuilt from plain lines.
   */
  public SipMessage(String text) {
    boolean firstLine = true;
    MessageDirection parsedDirection = MessageDirection.NONE;
    wire = new StringBuilder(1024);
    rawText = new StringBuilder(1024);
    retransmit = false;
    boolean retxDropped = false;
    marked = false;
    BufferedReader br = new BufferedReader(new StringReader(text.replace("\u21b5", "")));
    try {
      String readLine;
      while ((readLine = br.readLine()) != null) {
        if (readLine.startsWith("//") || (firstLine && readLine.trim().isEmpty())) {
            continue;
        }
        if (parsedDirection == MessageDirection.NONE) {
          // A direction line starting with '<' means incoming; anything else is taken as outgoing.
          if (readLine.charAt(0) == '<') {
            parsedDirection = MessageDirection.IN;
            direction = parsedDirection;
          } else {
            parsedDirection = MessageDirection.OUT;
            direction = parsedDirection;
          }
          if (readLine.contains("*")) {
            marked = true;
          }
          // A bare ";retrans" flag, or ";ReTxCnt=" with a positive count, marks a retransmission
          String flags = readLine.substring(Math.min(10, readLine.length()));
          // Flags are read from index 10 of the direction line. ';retrans' sets the flag, while
          // ';retrans=1' does not, because of the lookahead.
          retransmit = Pattern.compile("(?i);\\s*retrans\\b(?!\\s*=)")
              .matcher(flags).find();
          if (!retransmit) {
            int n = 0;
            String flags2 = readLine.substring(Math.min(10, readLine.length()));
            // ';ReTxCnt=3' gives n=3 and sets retransmit; a missing count or 0 leaves it off.
            // retxDropped records that the flag came from ReTxCnt, for the check after parsing.
            int markerPos = flags2.indexOf("ReTxCnt=");
            if (markerPos != -1) {
              Matcher digits = Pattern.compile(
                  "^\\s*([0-9]+)").matcher(
                  flags2.substring(markerPos + 8));
              if (digits.find()) {
                n = Integer.parseInt(digits.group(1));
              }
            }
            if (n > 0) {
              retransmit = true;
              retxDropped = true;
            }
          }
          continue;
        }
        if (firstLine) {
          if (!SipHeaders.isRequestLine(readLine)) {
            kind = ScenarioEntryKind.RESPONSE;
          } else {
            kind = ScenarioEntryKind.REQUEST;
          }
          // An incoming start line is stored as read, without the [no_\r\n] handling that every
          // later line gets below.
          if (parsedDirection == MessageDirection.IN) {
            wire = new StringBuilder(readLine).append("\r\n");
            rawText = new StringBuilder(readLine).append("\u21b5\r\n");
            firstLine = false;
            continue;
          }
          firstLine = false;
        }
        rawText.append(readLine).append("\u21b5\r\n");
        // A line ending in the literal [no_\r\n] is sent without its CRLF, so it runs into the
        // next line on the wire. rawText keeps the marker, so it survives another parse.
        if (!readLine.endsWith("[no_\\r\\n]")) {
          wire.append(readLine).append("\r\n");
        } else {
          wire.append(readLine.replace("[no_\\r\\n]", ""));
        }
      }
    }
    catch (IOException e) {
      // A read error shows a dialog, and whatever was parsed so far is kept.
      ErrorDialogs.showError(e, "Update Messages");
    }
    // A ;ReTxCnt flag is dropped on entries that are never resent on their own
    if (retxDropped) {
      retxDropCount.incrementAndGet();
      if (direction == MessageDirection.IN || !canRetransmit()) {
        retransmit = false;
        SipLogger.logWarning("The scenario entry " + getHeaderLine()
            + " had ;ReTxCnt, which is dropped: RFC 3261 never sends "
            + (direction == MessageDirection.IN ? "a received message"
                : "an ACK or a provisional response") + " again by itself");
      }
    }
  }

  /**
   * Shared by all instances; takeRetxDropCount reads and clears it in one atomic step.
   */
  private static final AtomicInteger retxDropCount = new AtomicInteger();
  /**
   * Text that execute sends, with CRLF line ends; package-visible so SipDialogRewriter can read
   * and replace it.
   */
  StringBuilder wire;
  /**
   * Displayed text, each line ending in the mark plus CRLF; getDescription and getText read it.
   */
  StringBuilder rawText;

  /** Returns and resets the number of parsed entries that carried a positive ;ReTxCnt. */
  public static int takeRetxDropCount() {
    return retxDropCount.getAndSet(0);
  }

  /** True for a request other than ACK, or for a response with a 2xx-6xx status. */
  public final boolean canRetransmit() {
    // For a response, the trimmed description must be exactly three digits starting with 2 to 6,
    // so '180' gives false and '486' gives true. For a request, only ACK, in any case, gives
    // false.
    String header = getDescription();
    if (kind == ScenarioEntryKind.REQUEST) {
      return !"ACK".equalsIgnoreCase(header);
    }
    return header != null && header.trim().matches("[2-6][0-9][0-9]");
  }

  @Override
  public final boolean isOptional() {
    return marked;
  }

  @Override
  public final String getHeaderLine() {
    // Builds the one-line summary, for example '<--- INVITE*;retrans', with the flags the parser
    // reads back.
    StringBuilder myLine = new StringBuilder(128);
    if (direction == MessageDirection.IN) {
      myLine.append("<--- ").append(getDescription());
    } else {
      myLine.append("---> ").append(getDescription());
    }
    if (marked) {
      myLine.append("*");
    }
    if (retransmit) {
      myLine.append(";retrans");
    }
    return myLine.toString();
  }

  @Override
  public final String getText() {
    // Writes the direction line with its flags, then rawText. An incoming entry also gets a
    // trailing line separator. Parts are joined with the platform line separator, while rawText
    // keeps its CRLF ends.
    StringBuilder myLine = new StringBuilder(2048);
    if (this.direction == MessageDirection.IN) {
      myLine.append(System.getProperty("line.separator"))
          .append("<----------");
      if (marked) {
        myLine.append("*");
      }
      if (retransmit) {
        myLine.append(";retrans");
      }
      myLine.append(System.getProperty("line.separator"))
          .append(rawText.toString())
          .append(System.getProperty("line.separator"));
    } else {
      myLine.append(System.getProperty("line.separator"))
          .append("---------->");
      if (marked) {
        myLine.append("*");
      }
      if (retransmit) {
        myLine.append(";retrans");
      }
      myLine.append(System.getProperty("line.separator")).append(rawText.toString());
    }
    return myLine.toString();
  }

  @Override
  public final String getDescription() {
    // Removes the marks and keeps the text up to the first CRLF, which is the start line, before
    // SipHeaders reads the method or status from it.
    String line = rawText.toString().replace("\u21b5", "");
    int crlf = line.indexOf("\r\n");
    if (crlf >= 0) {
      line = line.substring(0, crlf);
    }
    return SipHeaders.getMethodOrStatus(line);
  }

  @Override
  public final String getTitle() {
    return getHeaderLine();
  }

  @Override
  public final boolean execute(CallSession call, CallHost host) throws ScenarioException {
    try {
      // Incoming entries are never sent, and returning false leaves the call's position
      // unchanged.
      if (direction != MessageDirection.OUT) {
        return false;
      }
      if (marked) {
        // An optional entry is sent only if an earlier request or response is optional too
        boolean prevRequired = false;
        // Walks back over earlier entries of kind REQUEST or RESPONSE and stops at the first
        // optional one by setting the index to -1. If none is found, the entry is skipped by
        // advancing without sending.
        for (int previousIndex = call.entryIndex - 1; previousIndex >= 0; previousIndex--) {
          switch (CallSession.entryAt(previousIndex).kind) {
            case REQUEST, RESPONSE -> {
              if (CallSession.entryAt(previousIndex).isOptional()) {
                prevRequired = true;
                previousIndex = -1;
              }
            }
            default -> {
            }
          }
        }
        if (!prevRequired) {
          call.advance();
          return true;
        }
      }
      // The entry is recorded and passed to markChanged before the wire text goes out.
      // executedIndex must be set before advance, since it copies the current entryIndex.
      recordExecution();
      host.markChanged(this);
      call.send(wire.toString());
      if (retransmit) {
        call.markRetransmit();
      }
      call.executedIndex = call.entryIndex;
      call.advance();
      return true;
    }
    catch (IOException readAtWrite) {
      // Only the message of the IOException is carried over; the cause is not attached.
      throw new ScenarioException(readAtWrite.getMessage());
    }
  }

  @Override
  public final boolean canRun(CallSession call) {
    return false;
  }

  /** Swaps this message's [branch] for an explicit branch token. */
  final void setBranch(String branchValue) {
    String marker = "branch=[branch]";
    String replacement = "branch=" + branchValue;
    // Builds new builders instead of editing in place, so anything still holding the old builders
    // keeps the old text. Every branch=[branch] in both copies is replaced.
    wire = new StringBuilder(wire.toString().replace(marker, replacement));
    rawText = new StringBuilder(rawText.toString().replace(marker, replacement));
  }

  /** Adds 100rel to the Supported header, or adds a Supported header before Content-Type or
   * Content-Length. Works on text with or without the line marks. */
  static String addRel100(String message) {
    // Already present: leave unchanged
    if (message.contains("100rel")) {
      // The check covers the whole message, so 100rel anywhere, even in a body, counts as present.
      return message;
    }
    // The line break to look for is taken from the text itself, the mark plus CRLF or a plain
    // CRLF, so the same code works on wire and on rawText.
    String br = message.contains("\u21b5\r\n") ? "\u21b5\r\n" : "\r\n";
    int position = message.indexOf(br + "Supported:");
    if (position >= 0) {
      int lineEndPos = message.indexOf(br, position + br.length());
      // ',100rel' goes at the end of the Supported line; for example, 'Supported: timer' becomes
      // 'Supported: timer,100rel'.
      return message.substring(0, lineEndPos) + ",100rel" + message.substring(lineEndPos);
    }
    // No Supported header: put one before Content-Type or Content-Length
    int anchor = message.indexOf(br + "Content-Type:");
    if (anchor < 0) {
      anchor = message.indexOf(br + "Content-Length:");
    }
    if (anchor < 0) {
      return message;
    }
    // The new header goes in right before the line break that precedes Content-Type or
    // Content-Length, so it becomes its own line ahead of them.
    return message.substring(0, anchor) + br + "Supported: 100rel"
        + message.substring(anchor);
  }
}
