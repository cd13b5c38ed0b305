/*
 * Turns the dialogs of a capture that one endpoint took part in into a replayable scenario text,
 * and returns it with warnings and pause choices in a ConverterSettings. generateScenario drives
 * everything. It selects dialogs by configuration and role and drops those that cannot be
 * replayed. It then votes on the endpoint's and the other side's addresses, ports and transport
 * and stores them in one shared ConversationState, and plans generated branches and RTP streams.
 * Next it walks the dialog groups, writing receive blocks, send blocks built by formatMessage,
 * pauses, cmd_setRemote and cmd_PlayPcap. formatMessage and its helpers read and update that
 * shared state and the per-dialog OutputSpec (own tag, CSeq tracking), so messages must be
 * formatted in scenario order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Builds a SIP Inspector scenario from the dialogs of a capture in which one
 * endpoint took part. Addresses, ports, branches, CSeq numbers, tags and media
 * ports are replaced with keywords or variables so that the scenario can be
 * replayed against another system.
 */
public final class SipScenarioBuilder
{
  /** True if no header of the message uses a compact (one letter) name. */
  private static boolean usesLongHeaderNames(CapturedSipMessage p_msg)
  {
    // Any compact name such as "v" or "f" makes this false. Callers build [$tx...] variables only
    // from messages that pass, because the set_Variable blocks written by generateScenario name
    // the long headers Via, From, To, Call-ID and CSeq.
    for (SipHeader h : (List<SipHeader>) p_msg.headers)
      if (h.headerName.length() == 1) return false;
    // A message without headers counts as using long names.
    return true;
  }

  /**
   * "Don't check" for a tag parameter: {@code tag=*;} when another parameter
   * follows the tag directly, else {@code tag=*}.
   */
  private static String wildcardTag(String p_headerValue, String p_tag)
  {
    // after points just past the tag value, or is -1 when "tag=<p_tag>" does not occur; only the
    // first occurrence is looked at.
    int i = p_headerValue.indexOf("tag=" + p_tag);
    int after = i < 0 ? -1 : i + 4 + p_tag.length();
    // Example: in ";tag=ab;x=1" the character after "tag=ab" is ';', so the result is "tag=*;". A
    // tag at the very end, or a tag that is not found, gives "tag=*".
    if (after >= 0 && after < p_headerValue.length() &&
      p_headerValue.charAt(after) == ';') return "tag=*;";
    return "tag=*";
  }

  /**
   * A SUBSCRIBE or REFER sent by the endpoint, followed by its 2xx response,
   * a NOTIFY of the other side and the endpoint's 2xx to that NOTIFY. The
   * 2xx and the NOTIFY can arrive in either order.
   *
   * @return index of the message after the request, and the three parts
   */
  private static Map findNotifyGroups(List p_dialog, String p_remoteHost)
  {
    // Raw map from an Integer position to a MessageTriple; the writing loop in generateScenario
    // looks it up by the index of the message it is about to write.
    Map groups = new HashMap();
    // Three messages must follow the request, so a SUBSCRIBE or REFER among the last three
    // messages of the dialog never starts a group.
    for (int i = 0; i + 3 < p_dialog.size(); i++)
    {
      CapturedSipMessage req = (CapturedSipMessage)p_dialog.get(i);
      // Only SUBSCRIBE and REFER requests whose requestUri equals the given endpoint can start a
      // group.
      if (!req.requestUri.equals(p_remoteHost) ||
        !req.isRequest ||
        (!req.method.equals("SUBSCRIBE") && !req.method.equals("REFER"))) continue;

      // first is the 2xx to the request, second the NOTIFY and third the 2xx to that NOTIFY; each
      // slot is filled at most once.
      MessageTriple t = new MessageTriple();
      // place and answerPlace hold the offset (1 to 3) of the NOTIFY and of its answer. notData
      // falls to 0 as soon as a message fits no empty slot, which ends the scan and rejects the
      // group.
      int answerPlace = -1;
      int place = -1;
      int notData = 1;
      for (int k = 1; k <= 3 && notData != 0; k++)
      {
        CapturedSipMessage m = (CapturedSipMessage)p_dialog.get(i + k);
        // Same requestUri test as for the request, so "sent" marks messages of the endpoint and
        // not-sent ones of the other side.
        boolean sent = m.requestUri.equals(p_remoteHost);
        // The 2xx must repeat the CSeq number and the method of the request; a second 2xx finds
        // the slot taken, falls to the last else and rejects the group.
        if (!m.isRequest && !sent && t.first == null &&
          m.statusCode >= 200 && m.statusCode < 300 &&
          m.cseq == req.cseq && m.method.equals(req.method)) t.first = m;
        else if (m.isRequest && !sent && t.second == null &&
          m.method.equals("NOTIFY"))
        {
          t.second = m;
          place = k;
        }
        else if (!m.isRequest && sent && t.third == null &&
          m.statusCode >= 200 && m.statusCode < 300 &&
          m.method.equals("NOTIFY"))
        {
          t.third = m;
          answerPlace = k;
        }
        else notData = 0;
      }
      // All three slots must be filled, and the answer must follow the NOTIFY and carry its CSeq.
      // Example: NOTIFY, answer, 2xx gives place 1, answerPlace 2 and is accepted; answer before
      // NOTIFY is refused.
      if (notData != 0 && t.first != null && t.second != null &&
        t.third != null &&
        // the answer to the NOTIFY comes after the NOTIFY
        answerPlace > place && t.third.cseq == t.second.cseq)
      {
        // The key i + 1 is the index of the first of the three messages. i += 3, together with the
        // loop's i++, continues after the group, so groups never overlap.
        groups.put(i + 1, t);
        i += 3;
      }
    }
    return groups;
  }

  /**
   * ";retrans" for a UDP message that is retransmitted when it gets lost: a
   * request other than ACK, or a final response to an INVITE.
   */
  private static String retransSuffix(CapturedSipMessage p_msg)
  {
    // Only messages with isResponseComplete set, sent over UDP (compared case-insensitively), can
    // get the suffix.
    if (!p_msg.isResponseComplete || !"UDP".equalsIgnoreCase(p_msg.transportProtocol)) return "";
    // For a response the method field is compared, so a 200 with method INVITE qualifies, while a
    // 180, or a 200 with method BYE, gets nothing; among requests only ACK is excluded.
    boolean retrans = p_msg.isRequest ?
      !"ACK".equalsIgnoreCase(p_msg.method) :
      p_msg.statusCode >= 200 && "INVITE".equalsIgnoreCase(p_msg.method);
    return retrans ? ";retrans" : "";
  }

  /** The receive block of a message; "*" marks it as optional. */
  private static String formatMessageLine(CapturedSipMessage p_msg, boolean p_optional)
  {
    // Example: an optional 180 with reason "Ringing" gives "<----------*", then "180 Ringing" and
    // a blank line. An empty reason phrase leaves only the code, and a request shows only its
    // method.
    return (p_optional ? "<----------*" : "<----------") + retransSuffix(p_msg) + "\r\n" +
      (p_msg.isRequest ? p_msg.method :
      p_msg.statusCode +
      (p_msg.reasonPhrase.isEmpty() ? "" : " " + p_msg.reasonPhrase)) + "\r\n\r\n";
  }

  /**
   * Every call of the capture in which the endpoint took part and that has
   * messages of it.
   */
  public static List<CapturedCallFlow> findDialogs(CaptureResult p_result, String p_endpoint)
  {
    // Raw list of CapturedCallFlow in the order of callGroups.
    List dialogs = new ArrayList();
    // A flow must list the endpoint among its participants and also have messages of it; either
    // test alone is not enough.
    for (CapturedCallFlow flow : (List<CapturedCallFlow>) p_result.callGroups)
      if (flow.participants.contains(p_endpoint) && !flow.findMessages(p_endpoint).isEmpty())
        dialogs.add(flow);
    return dialogs;
  }

  /**
   * Short name for warnings and the log: the first line and the Call-ID, cut to 24 characters plus
   * "..." when longer. A 30-character Call-ID therefore shows its first 24 characters.
   */
  private static String dialogLabel(CapturedCallFlow p_flow)
  {
    return p_flow.firstLine + " " +
      (p_flow.callId.length() > 24 ? p_flow.callId.substring(0, 24) + "..." : p_flow.callId);
  }

  /**
   * @param p_result   complete capture
   * @param p_endpoint host:port that the scenario should "be"
   * @param p_config   rules and user choices
   */
  public static ConverterSettings generateScenario(CaptureResult p_result,
    String p_endpoint, CaptureConfig p_config)
  {
    // stats gathers the warnings (includes), every possible pause (filters), the played streams
    // and finally the whole text in label. The early returns hand it back with warnings only.
    ConverterSettings stats = new ConverterSettings();

    // ----- which dialogs
    List<CapturedCallFlow> allDialogs = findDialogs(p_result, p_endpoint);
    List<CapturedCallFlow> flows = new ArrayList<>();
    for (CapturedCallFlow flow : allDialogs)
    {
      // Without an explicit choice (includedHosts null), dialogs with hasBody set are left out.
      // With a choice, membership of the Call-ID alone decides and hasBody is ignored.
      boolean mediaOut = flow.hasBody;
      boolean selected = p_config.includedHosts == null ? !mediaOut :
        p_config.includedHosts.contains(flow.callId);
      if (selected) flows.add(flow);
    }
    // The two messages tell apart "the endpoint has no dialogs" from "dialogs exist but none is
    // chosen".
    if (flows.isEmpty())
    {
      stats.includes.add(allDialogs.isEmpty() ?
        "There are no SIP messages sent or received by " + p_endpoint + "." :
        "No dialog is selected.");
      return stats;
    }

    // ----- client or server: a fixed role, or the role of the first dialog
    boolean clientScenario;
    // Ordinal 1 forces a client scenario and ordinal 2 a server scenario; any other ordinal
    // follows whether the endpoint started the first selected dialog.
    switch (p_config.role.ordinal())
    {
      case 1:
        clientScenario = true;
        break;
      case 2:
        clientScenario = false;
        break;
      default:
        clientScenario = flows.get(0).startedBy(p_endpoint);
        break;
    }
    List<CapturedCallFlow> kept = new ArrayList<>();
    for (CapturedCallFlow flow : flows)
    {
      // mediaChanged dialogs listed in excludedPorts and transferred dialogs listed in
      // excludedHosts are dropped with a reason. Every other dialog is kept only if the endpoint's
      // starting it agrees with the role: started by the endpoint for a client, not started by it
      // for a server.
      if (flow.mediaChanged && p_config.excludedPorts != null &&
        p_config.excludedPorts.contains(flow.callId))
        stats.includes.add("Left out: " + dialogLabel(flow) + " has multiple INVITE response tags (forked branches).");
      else if (flow.transferred && p_config.excludedHosts != null &&
        p_config.excludedHosts.contains(flow.callId))
        stats.includes.add("Left out: " + dialogLabel(flow) + " contains a Replaces/Join dialog reference.");
      else if (flow.startedBy(p_endpoint) == clientScenario) kept.add(flow);
      else stats.includes.add("Left out: " + dialogLabel(flow) +
        (clientScenario ?
        " starts with a message that the endpoint received. In a client scenario SIP Inspector starts every dialog, so it would skip it. Make a server scenario for dialogs like this." :
        " starts with a message that the endpoint sent. A server scenario only answers, it does not start dialogs."));
    }

    // ----- server by dialog: only the first dialog that begins with a given
    //       message can ever be used
    if (!clientScenario && p_config.captureMode == CaptureMode.BY_DIALOG)
    {
      // Maps the method or status of a dialog's first endpoint message to the first kept dialog
      // that starts with it.
      Map<String, CapturedCallFlow> dialogBySignature = new HashMap<>();
      // The loop walks a copy, so removing from kept inside it does not disturb the iteration.
      for (Iterator<CapturedCallFlow> it = new ArrayList<>(kept).iterator(); it.hasNext();)
      {
        CapturedCallFlow flow = it.next();
        String dialogStart = ((CapturedSipMessage)flow.findMessages(p_endpoint).get(0)).getMethodOrStatus();
        CapturedCallFlow first = dialogBySignature.get(dialogStart);
        if (first == null)
          dialogBySignature.put(dialogStart, flow);
        else
        {
          // A later dialog with the same start is always removed. If its whole signature equals
          // that of the first one, stats.extra maps its Call-ID to the first dialog's, without a
          // warning; otherwise the warning explains why it is left out.
          kept.remove(flow);
          if (dialogSignature(first, p_endpoint).equals(dialogSignature(flow, p_endpoint)))
            stats.extra.put(flow.callId, first.callId);
          else stats.includes.add("Left out: " + dialogLabel(flow) +
            ". As a server SIP Inspector starts a new call with the first dialog of the scenario that begins with the incoming message, and " +
            dialogLabel(first) + " begins with the same " + dialogStart +
            ", so this dialog would never be used. Make a separate scenario for it.");
        }
      }
    }
    if (kept.isEmpty())
    {
      stats.includes.add("No dialog is left for a " +
        (clientScenario ? "client" : "server") + " scenario.");
      return stats;
    }

    // These dialogs stay in the scenario; they only add warnings about what replay cannot model.
    for (CapturedCallFlow flow : kept)
    {
      if (flow.mediaChanged)
        stats.includes.add(dialogLabel(flow) + " has multiple To tags for INVITE responses " +
          "(forked branches); the scenario replays the captured sequence and does not model " +
          "independent fork branches.");
      if (flow.transferred)
        stats.includes.add(dialogLabel(flow) + " contains Replaces, Join, or Replaces in " +
          "Refer-To. Its referenced dialog identifiers are not rewritten and may not match " +
          "replayed dialogs.");
      if (flow.hasBody)
        stats.includes.add(dialogLabel(flow) + " started before the capture (its first " +
          "message is inside a dialog, or a response): the other side does not know this " +
          "dialog when the scenario is run, so expect an error response such as 481.");
    }
    // dialogs that overlap in time with at least one other selected dialog
    int overlapping = 0;
    // Each dialog counts at most once thanks to the break. Intervals that only touch also count,
    // since <= is used. Example: A from 0 to 10, B from 10 to 20 and C from 30 to 40 give
    // overlapping = 2.
    for (CapturedCallFlow flow : kept)
      for (CapturedCallFlow other : kept)
        if (flow != other &&
          flow.startTime <= other.endTime && other.startTime <= flow.endTime)
        {
          overlapping++;
          break;
        }
    // The warning differs by capture mode: in capture order the mixing is kept, otherwise dialogs
    // are played one after the other.
    if (overlapping > 0 && p_config.captureMode == CaptureMode.CAPTURE)
      stats.includes.add(overlapping +
        " of the selected dialogs overlap in time in the capture. The messages are in " +
        "the order of the capture, mixed as they were, and every dialog has a Call-ID of " +
        "its own. Run the scenario with the option \"Don't check Call-ID\" (or -noCID): " +
        "the order of the messages is then strict.");
    else if (overlapping > 0)
      stats.includes.add(overlapping +
        " of the selected dialogs overlap in time in the capture. A scenario runs one " +
        "dialog after the other, so the dialogs are put one after the other, each with " +
        "its messages together (the waiting time between them is kept as a pause if you " +
        "ask for it).");

    // ----- all messages of the kept dialogs
    List<CapturedSipMessage> allMessages = new ArrayList<>();
    for (CapturedCallFlow flow : kept)
      allMessages.addAll(flow.findMessages(p_endpoint));

    // Counts messages with isReliable set; the warning reports them as cut off in the capture.
    int sniffed = 0;
    for (CapturedSipMessage m : allMessages) if (m.isReliable) sniffed++;
    if (sniffed > 0) stats.includes.add(sniffed + " of the messages are cut off in the capture " +
      "(later IP fragments are missing, for example because of a capture filter such as " +
      "\"port 5060\", or the snap length is too small): the end of the body is missing, so " +
      "the body (SDP) in the scenario is not complete.");

    // ----- addresses, ports and transport of the endpoint and of the other side
    ConversationState env = new ConversationState();
    // Each map is a vote; mostFrequentKey below picks the winner, and ties go to the smallest key.
    Map<String, Integer> portCounts = new HashMap<>();
    Map<String, Integer> peerCounts = new HashMap<>();
    Map<String, Integer> hostCounts = new HashMap<>();
    Map<String, Integer> transportCounts = new HashMap<>();
    for (CapturedSipMessage m : allMessages)
    {
      // sent decides which half of the packet's address pair belongs to the endpoint and which to
      // the other side.
      boolean sent = m.requestUri.equals(p_endpoint);
      String ownHost = sent ? m.remoteHost : m.localHost;
      int ownPort = sent ? m.remotePort : m.localPort;
      String peerHost = sent ? m.localHost : m.remoteHost;
      int peerPort = sent ? m.localPort : m.remotePort;
      // Every host the endpoint used is collected; rewriteAddresses later turns each of them into
      // [local_ip].
      env.seen.add(ownHost);
      hostCounts.merge(ownHost, 1, Integer::sum);
      transportCounts.merge(m.transportProtocol, 1, Integer::sum);
      // Over UDP every message votes for the endpoint's port. Over other transports only requests
      // for which sent is false vote.
      if (m.transportProtocol.equals("UDP"))
        portCounts.merge(String.valueOf(ownPort), 1, Integer::sum);
      else if (!sent && m.isRequest)
        portCounts.merge(String.valueOf(ownPort), 1, Integer::sum);
      if (sent && m.isRequest)
      {
        // the port in the top Via of the endpoint's requests counts twice
        Matcher via = VIA_PATTERN.matcher(m.getTopVia());
        // group(3) is the optional port of the sent-by. A Via without a port, or one that does not
        // match VIA_PATTERN, gives -1 and no vote.
        int viaPort = via.matches() && via.group(3) != null ? Integer.parseInt(via.group(3)) : -1;
        // Worth two votes. Example: two UDP messages on port 5062 and one request whose Via names
        // 5060 tie at 2 each, and "5060" wins as the smaller string.
        if (viaPort > 0) portCounts.merge(String.valueOf(viaPort), 2, Integer::sum);
      }
      // over a connection only the endpoint's requests and the responses it receives name the other side
      if (!m.transportProtocol.equals("UDP") && sent != m.isRequest) continue;
      // The key is "host|port", so the same host on two ports counts as two candidates.
      peerCounts.merge(peerHost + "|" + peerPort, 1, Integer::sum);
    }
    // Falls back to 5060 when no port got a vote; env.frames is the port that rewriteAddressPort
    // turns into [local_port].
    env.frames = mostFrequentKey(portCounts) == null ? 5060 : Integer.parseInt(mostFrequentKey(portCounts));
    String peer = mostFrequentKey(peerCounts);
    if (peer != null)
    {
      // The key is split at the first '|'. An IPv6 host holds ':' but no '|', so the split is
      // unambiguous.
      env.label = peer.substring(0, peer.indexOf('|'));
      env.offset = Integer.parseInt(peer.substring(peer.indexOf('|') + 1));
      // The other side's host is removed from seen, so rewriteAddresses never writes it as
      // [local_ip] even if it once appeared as the endpoint's own host.
      env.seen.remove(env.label);
      // An IPv6 host is wrapped in brackets before ":port" so that the port can be told apart.
      stats.suffix = (env.label.indexOf(':') >= 0 ? "[" + env.label + "]" : env.label) +
        ":" + env.offset;
    }
    // The most used transport; its name is later replaced by [transport] in Via headers and
    // transport parameters.
    env.source = mostFrequentKey(transportCounts);
    stats.prefix = mostFrequentKey(hostCounts);

    // ----- user names of From and To, taken from the first request of each dialog
    if (p_config.nameMode == NameMode.KEYWORDS)
      for (CapturedCallFlow flow : kept)
      {
        // Only the first request of each flow is read. The break follows it even when From has no
        // user, and then that dialog gets no user placeholders.
        String[] users = null;
        for (CapturedSipMessage m : (Iterable<CapturedSipMessage>) flow.messages)
        {
          if (!m.isRequest) continue;
          // extractUser returns null when the header has no sip: or sips: user part.
          String fromUser = extractUser(m.getFrom());
          String toUser = extractUser(m.getTo());
          // The To user is dropped when it is missing or equals the From user, so a single user
          // never gets two placeholders.
          if (fromUser != null)
            users = new String[]
            {
              fromUser, toUser != null && !toUser.equals(fromUser) ? toUser : null
            };
          break;
        }
        // Keyed by Call-ID; applyUserPlaceholders reads it for every message of the dialog.
        if (users != null) env.byId.put(flow.callId, users);
      }

    // ----- media type of each port in the endpoint's SDP
    for (CapturedSipMessage m : allMessages)
      if (m.requestUri.equals(p_endpoint) && m.isSdp())
        for (String[] media : parseMediaLines(m.body))
          env.byName.put(Integer.parseInt(media[1]), media[0]);

    // ----- branches: a request sent again with the same branch keeps one
    //       generated branch, and a CANCEL gets the branch of its INVITE
    Map<String, CapturedSipMessage> firstByBranch = new HashMap<>();
    // Counts generated branches over the whole scenario, so they are numbered t1, t2, ... and
    // never repeat.
    int branchNumber = 0;
    for (CapturedSipMessage m : allMessages)
    {
      String branch;
      // Only endpoint requests with a non-empty top Via branch are considered; the branch is
      // assigned inside the condition.
      if (!m.requestUri.equals(p_endpoint) || !m.isRequest ||
        (branch = CapturedSipMessage.getParameter(m.getTopVia(), "branch")).isEmpty()) continue;
      // Keyed by Call-ID and branch, so equal branches in different calls stay apart.
      String key = m.callId + "|" + branch;
      // The first request with a key is only remembered. A second one, such as a retransmission,
      // gets a generated value once. Example: INVITE b1, INVITE b1 again and ACK b2 map b1 to
      // "...t1", while b2 keeps [branch] in rewriteVia.
      if (firstByBranch.get(key) == null)
      {
        firstByBranch.put(key, m);
        continue;
      }
      if (!env.byKey.containsKey(key))
      {
        branchNumber++;
        env.byKey.put(key, "z9hG4bK[run_tag].[call_number]t" + branchNumber);
      }
    }
    // Pairs each endpoint CANCEL with the nearest earlier endpoint INVITE that has the same
    // Call-ID, CSeq number and From tag, and gives both the same generated branch.
    for (int i = 0; i < allMessages.size(); i++)
    {
      CapturedSipMessage cancel = allMessages.get(i);
      if (!cancel.requestUri.equals(p_endpoint) || !cancel.isRequest ||
        !"CANCEL".equals(cancel.method) || cancel.callId == null) continue;
      for (int k = i - 1; k >= 0; k--)
      {
        CapturedSipMessage invite = allMessages.get(k);
        if (invite.requestUri.equals(p_endpoint) && invite.isRequest &&
          "INVITE".equals(invite.method) && cancel.callId.equals(invite.callId) &&
          cancel.cseq == invite.cseq && cancel.getFromTag().equals(invite.getFromTag()))
        {
          String inviteBranch = CapturedSipMessage.getParameter(invite.getTopVia(), "branch");
          String cancelBranch = CapturedSipMessage.getParameter(cancel.getTopVia(), "branch");
          if (!inviteBranch.isEmpty() && !cancelBranch.isEmpty())
          {
            String inviteKey = invite.callId + "|" + inviteBranch;
            String cancelKey = cancel.callId + "|" + cancelBranch;
            String generated = (String)env.byKey.get(inviteKey);
            // The INVITE may have had a single occurrence and so no value yet; one is made here so
            // that INVITE and CANCEL still share it.
            if (generated == null)
            {
              branchNumber++;
              generated = "z9hG4bK[run_tag].[call_number]t" + branchNumber;
              env.byKey.put(inviteKey, generated);
            }
            env.byKey.put(cancelKey, generated);
          }
          // The search stops at the first matching INVITE even when one of the branches is empty
          // and nothing is mapped.
          break;
        }
      }
    }

    // ----- RTP streams sent by the endpoint, each assigned to a dialog
    Map<CapturedCallFlow, List<RuleMatch>> filterAt = new HashMap<>();
    // Without stripEthernet filterAt stays empty, so no cmd_PlayPcap is written and no stream
    // warnings appear.
    if (p_config.stripEthernet)
    {
      // Numbers only the streams that find a dialog, so file names run _rtp1, _rtp2, ... without
      // gaps.
      int rtp = 0;
      for (int i = 0; i < p_result.flows.size(); i++)
      {
        MediaFlow packetFlow = (MediaFlow)p_result.flows.get(i);
        // Only streams whose srcKey equals the endpoint are played.
        if (!packetFlow.srcKey.equals(p_endpoint)) continue;

        // the latest dialog whose SDP names the port and that started before the stream
        CapturedCallFlow host = null;
        // First choice: the kept dialog whose endpoint SDP lists the stream's source port and that
        // started no later than 2000000000 timestamp units after the first packet; of several, the
        // one that started last wins.
        for (CapturedCallFlow h : kept)
          if (mediaAddressForPort(h, p_endpoint, packetFlow.srcPort) != null &&
            h.startTime <= packetFlow.firstTimestamp() + 2000000000L &&
            (host == null || h.startTime > host.startTime)) host = h;
        // else the latest dialog that runs at the start of the stream
        if (host == null)
        {
          // Fallback: the latest-starting dialog whose time span, widened at its end by the same
          // margin, covers the first packet.
          for (CapturedCallFlow h : kept)
            if (h.startTime <= packetFlow.firstTimestamp() &&
              packetFlow.firstTimestamp() <= h.endTime + 2000000000L &&
              (host == null || h.startTime > host.startTime)) host = h;
        }
        if (host == null)
        {
          // The warning is given only when the user made no choice and no dialog was dropped;
          // otherwise unmatched streams are skipped quietly.
          if (p_config.includedHosts == null && kept.size() >= allDialogs.size())
            stats.includes.add("An RTP stream from " + packetFlow.srcIp + ":" + packetFlow.srcPort +
              " (" + packetFlow.packets.size() + " packets) does not belong to a selected " +
              "dialog (no SDP port matches) and is not played.");
          continue;
        }
        rtp++;

        // video by the SDP, or by a video payload type when the SDP does not tell
        boolean isVideo = "video".equals(mediaAddressForPort(host, p_endpoint, packetFlow.srcPort)) ||
          (mediaAddressForPort(host, p_endpoint, packetFlow.srcPort) == null &&
           (packetFlow.payloadType == 25 || packetFlow.payloadType == 26 ||
            packetFlow.payloadType == 28 || packetFlow.payloadType == 31 ||
            packetFlow.payloadType == 32 || packetFlow.payloadType == 33 ||
            packetFlow.payloadType == 34));
        // RuleMatch fields are reused here: keyword holds the file name, caseSensitive marks
        // video, rule is the stream and priority its index in p_result.flows. Example: prefix
        // "call" and the third audio stream give "call_rtp3_audio.pcap".
        RuleMatch mark = new RuleMatch(p_config.filePrefix + "_rtp" + rtp +
          (isVideo ? "_video" : "_audio") + ".pcap", isVideo, packetFlow, i);
        // Streams are listed per dialog in flows order; the writing loop takes them in that order
        // through state.sequence.
        filterAt.computeIfAbsent(host, k -> new ArrayList<>()).add(mark);
      }
    }

    // ----- write the scenario
    StringBuilder scenario = new StringBuilder(8192);
    // Lines for the "SIP Messages" part of the header comment, written at the end.
    List<String> log = new ArrayList<>();
    // End time of the previous dialog group; the base of the pause in front of a new client
    // dialog.
    long previousTime = 0;
    boolean firstGroup = true;
    // position in the scenario right after the receive block of a message
    Map<CapturedSipMessage, Integer> insertAt = new IdentityHashMap<>();
    // txNames gives each received message one "txN" stem on its first use. declared holds every
    // full name already produced, so each set_Variable is written once.
    Map<CapturedSipMessage, String> txNames = new IdentityHashMap<>();
    Set<String> declared = new HashSet<>();
    // A one-element array so that the lambda can increase the counter.
    int[] txCounter = { 0 };
    // [$txN...] of a received message; its set_Variable is inserted after the
    // receive block of that message the first time the variable is used
    HeaderLookup variables = (p_msg, p_suffix) ->
    {
      String tx = txNames.get(p_msg);
      // Stems are handed out in the order variables are first asked for, not in message order.
      if (tx == null)
      {
        tx = "tx" + ++txCounter[0];
        txNames.put(p_msg, tx);
      }
      String name = tx + p_suffix;
      // Only the first request for a name builds the set_Variable text; later calls just return
      // the reference.
      if (declared.add(name))
      {
        String value = "*";
        String header;
        // Suffix to header: "via1" becomes Via, "via2" becomes Via-2, "rr1" Record-Route, "rr3"
        // Record-Route-3. "cid" is Call-ID, and any suffix not handled above is CSeq.
        if (p_suffix.startsWith("via"))
          header = "Via" + (p_suffix.length() > 3 && !p_suffix.equals("via1") ?
            "-" + p_suffix.substring(3) : "");
        else if (p_suffix.startsWith("rr"))
          header = "Record-Route" + (p_suffix.length() > 2 && !p_suffix.equals("rr1") ?
            "-" + p_suffix.substring(2) : "");
        else if (p_suffix.equals("from") || p_suffix.equals("fromtag"))
        {
          header = "From";
          // The tag forms take their value from wildcardTag, for example "tag=*;" when a parameter
          // follows the tag; plain "from" and "to" keep "*".
          value = p_suffix.equals("fromtag") ? wildcardTag(p_msg.getFrom(), p_msg.getFromTag()) : "*";
        }
        else if (p_suffix.equals("to") || p_suffix.equals("totag"))
        {
          header = "To";
          value = p_suffix.equals("totag") ? wildcardTag(p_msg.getTo(), p_msg.getToTag()) : "*";
        }
        else if (p_suffix.equals("cid")) header = "Call-ID";
        else header = "CSeq";
        // Example: stem tx3 with suffix "cseq" gives the block set_Variable=tx3cseq "CSeq:" "*".
        String text = "----------\r\nset_Variable=" + name + " \"" + header + ":\" \"" + value +
          "\"\r\n\r\n";
        Integer pos = insertAt.get(p_msg);
        // The text is inserted only when the message has a recorded position after its receive
        // block; the name is declared either way.
        if (pos != null)
        {
          scenario.insert(pos.intValue(), text);
          // Every recorded position at or after the insertion point moves by the inserted length,
          // including this message's own, so a second variable for it lands behind the first.
          for (Map.Entry<CapturedSipMessage, Integer> e : insertAt.entrySet())
            if (e.getValue().intValue() >= pos.intValue())
              e.setValue(e.getValue().intValue() + text.length());
        }
      }
      return "[$" + name + "]";
    };
    // the address the scenario currently sends to
    String serverHost = env.label == null ? null : env.label + ":" + env.offset;
    boolean captureOrder = p_config.captureMode == CaptureMode.CAPTURE;

    // In capture order the messages of all dialogs are mixed as in the
    // capture; consecutive messages of one dialog form a group. Otherwise
    // each dialog is one group.
    List<DialogGroup> dialogGroups = new ArrayList<>();
    // Example: messages A1 A2 B1 A3 in capture order make the groups [A1 A2], [B1], [A3]; both A
    // groups share one FlowState2.
    if (captureOrder)
    {
      List<CapturedSipMessage> messageOrder = new ArrayList<>();
      Map<CapturedSipMessage, CapturedCallFlow> dialogOf = new IdentityHashMap<>();
      for (CapturedCallFlow flow : kept)
        for (CapturedSipMessage m : (List<CapturedSipMessage>) flow.findMessages(p_endpoint))
        {
          messageOrder.add(m);
          dialogOf.put(m, flow);
        }
      // Sorted by receive time, with equal times kept in index order.
      Collections.sort(messageOrder, (a, b) ->
      {
        if (a.receivedTime != b.receivedTime)
          return Long.compare(a.receivedTime, b.receivedTime);
        return Integer.compare(a.index, b.index);
      });

      for (CapturedSipMessage m : messageOrder)
      {
        DialogGroup group = dialogGroups.isEmpty() ? null :
          dialogGroups.get(dialogGroups.size() - 1);
        // Dialogs are compared by identity, matching the identity map dialogOf.
        if (group != null && group.dialog == dialogOf.get(m)) group.members.add(m);
        else
        {
          List members = new ArrayList();
          members.add(m);
          dialogGroups.add(new DialogGroup(dialogOf.get(m), members));
        }
      }
    }
    else
    {
      // One group per kept dialog, in kept order, holding all its endpoint messages.
      for (CapturedCallFlow flow : kept)
        dialogGroups.add(new DialogGroup(flow, flow.findMessages(p_endpoint)));
    }

    // Keeps dialogs in the order of first appearance; a dialog's state lives on across its groups
    // in capture order.
    Map<CapturedCallFlow, FlowState2> states = new LinkedHashMap<>();
    // NOTIFY groups are numbered over the whole scenario, their labels must be unique
    int groupNumber = 0;
    // Time of the last event written (message, group start or RTP start); pauses are measured from
    // it.
    long lastMediaEnd = 0;
    // Timestamp of the last packet of the streams started so far, or -1 when none is playing.
    long anticipation = -1;

    for (DialogGroup info : dialogGroups)
    {
      CapturedCallFlow dialog = info.dialog;
      List<CapturedSipMessage> messages = info.members;

      FlowState2 state = states.get(dialog);
      boolean first = state == null;
      if (first)
      {
        state = new FlowState2();
        state.dialogs = dialog.findMessages(p_endpoint);
        // gzip, set next, marks a dialog whose first endpoint message is a request of the
        // endpoint; formatMessage then writes a new Call-ID for it.
        state.output = new OutputSpec(dialog.callId);
        // the dialog starts with a request of the endpoint
        state.output.gzip =
          ((CapturedSipMessage)state.dialogs.get(0)).requestUri.equals(p_endpoint) &&
          ((CapturedSipMessage)state.dialogs.get(0)).isRequest;
        // perDialog marks dialogs whose captured Call-ID and tags are kept; includedPorts holds
        // Call-IDs here.
        state.output.perDialog = p_config.includedPorts != null &&
          p_config.includedPorts.contains(dialog.callId);
        // In capture order each dialog after the first gets its own Call-ID pattern. states.size()
        // + 1 counts this dialog, since it is put only below; the third dialog gets
        // "[call_number].[run_tag]-3".
        if (captureOrder && !states.isEmpty())
          state.output.fileNamePattern = "[call_number].[run_tag]-" + (states.size() + 1);
        // The header comment later scans these specs for perDialog.
        env.ordered.put(dialog.callId, state.output);
        states.put(dialog, state);
        // each response of the endpoint with the request of the other side it answers
        state.sessions = new IdentityHashMap<>();
        // Maps each endpoint response to the nearest earlier request of the other side with the
        // same CSeq number and method. formatMessage gets it as p_dialog, and a response without a
        // match gets null.
        for (int i = 0; i < state.dialogs.size(); i++)
        {
          CapturedSipMessage req = (CapturedSipMessage)state.dialogs.get(i);
          if (!req.requestUri.equals(p_endpoint) || req.isRequest) continue;
          for (int k = i - 1; k >= 0; k--)
          {
            CapturedSipMessage r = (CapturedSipMessage)state.dialogs.get(k);
            if (r.isRequest && !r.requestUri.equals(p_endpoint) &&
              r.cseq == req.cseq && r.method.equals(req.method))
            {
              state.sessions.put(req, r);
              break;
            }
          }
        }
        state.files = filterAt.getOrDefault(dialog, new ArrayList<>());
        // NOTIFY groups need several messages in a row of one dialog, so they are only searched
        // outside capture order.
        if (!captureOrder && p_config.enabled)
          state.counters = findNotifyGroups(state.dialogs, p_endpoint);
      }
      OutputSpec snapshot = state.output;
      if (!captureOrder)
      {
        if (!firstGroup)
        {
          // Between dialogs the scenario starts a new call; the first dialog needs no such block.
          scenario.append("----------\r\n" +
            "cmd_NewDialog\r\n\r\n");
          log.add(" (new dialog)");
          if (!clientScenario)
          {
            // A server restarts CSeq tracking and forgets the last received message, so the next
            // dialog's first request starts again at version 1 and no response is matched against
            // the previous dialog.
            env.version = 1;
            env.done = false;
            env.message = null;
          }
          if (clientScenario)
          {
            // The pause in front of a client dialog is the gap since the previous group's last
            // message, in ms and never negative, under the id "d<index>".
            long ms = Math.max(0L, (messages.get(0).receivedTime - previousTime) / 1000000L);
            appendPause(stats, p_config, "d" + messages.get(0).index, "start of the dialog " +
              dialogLabel(dialog), ms, scenario, log);
          }
        }
        else if (!clientScenario && messages.get(0).isRequest &&
          messages.get(0).remoteHost != null)
          serverHost = messages.get(0).remoteHost + ":" + messages.get(0).remotePort;
        // Pauses inside the dialog count from its first message, not from the end of the previous
        // dialog.
        lastMediaEnd = messages.get(0).receivedTime;
        log.add(" dialog " + dialogLabel(dialog) + "  " + dialog.summary);
      }
      else
      {
        // In capture order only the first group sets the destination and the time base; later
        // groups continue the single timeline.
        if (firstGroup)
        {
          if (!clientScenario && messages.get(0).isRequest &&
            messages.get(0).remoteHost != null)
            serverHost = messages.get(0).remoteHost + ":" + messages.get(0).remotePort;
          lastMediaEnd = messages.get(0).receivedTime;
        }
        // The log names the Call-ID this dialog will use: the captured one for perDialog, else its
        // pattern.
        if (first)
          log.add(" dialog " + dialogLabel(dialog) + "  " + dialog.summary + "  (Call-ID " +
            (snapshot.perDialog ? snapshot.directory : snapshot.fileNamePattern) + ")");
      }
      firstGroup = false;
      // history holds the dialog's received messages; formatMessage searches it for variables.
      List history = state.pending;
      List<RuleMatch> streams = state.files;

      for (int i = 0; i < messages.size(); i++)
      {
        CapturedSipMessage msg = messages.get(i);
        // Messages with requestUri equal to the endpoint are written as send blocks; all others as
        // receive blocks.
        boolean incoming = msg.requestUri.equals(p_endpoint);
        // RTP is not started before an ACK of the endpoint that is not the last message
        boolean holdMedia = incoming && msg.isRequest &&
          "ACK".equalsIgnoreCase(msg.method) && i < messages.size() - 1;
        // A stream starts before the current message when its first packet is not later than that
        // message.
        while (!holdMedia && state.sequence < streams.size() &&
          streams.get(state.sequence).rule.firstTimestamp() <= msg.receivedTime)
        {
          RuleMatch mark = streams.get(state.sequence++);
          // due is never before lastMediaEnd, so the pause is never negative. Example:
          // lastMediaEnd at 1000 ms and a first packet at 1250 ms give a 250 ms pause with the id
          // "r<index>".
          long due = Math.max(lastMediaEnd, mark.rule.firstTimestamp());
          long ms = (due - lastMediaEnd) / 1000000L;
          appendPause(stats, p_config, "r" + mark.priority, "start of the RTP (" +
            (mark.caseSensitive ? "video" : "audio") + ", " + mark.rule.packets.size() +
            " packets)", ms, scenario, log);
          // The file path is outputDir followed by the generated name; video streams get
          // ";video=true".
          scenario.append("----------\r\n" +
            "cmd_PlayPcap=").append(p_config.outputDir).append(mark.keyword)
            .append(mark.caseSensitive ? ";video=true" : "").append("\r\n\r\n");
          log.add(" ---- play " + mark.keyword +
            (mark.caseSensitive ? " (video)" : ""));
          lastMediaEnd = due;
          // time of the last RTP packet that is playing
          anticipation = Math.max(anticipation, mark.rule.packets
            .get(mark.rule.packets.size() - 1).timestamp);
          // Listed in excludes whether or not a pause was written.
          stats.excludes.add(mark);
        }
        // The lookup uses the message's index in the dialog, matching the keys of
        // findNotifyGroups.
        MessageTriple triple = captureOrder ? null :
          (MessageTriple)state.counters.get(i);
        if (triple != null)
        {
          groupNumber++;
          // Labels use groupNumber, so two groups never share a label.
          String first2 = "notifyFirst" + groupNumber,
            bye = "notifyDone" + groupNumber;
          // Of the three messages only the endpoint's answer is sent. The others are recorded as
          // received, like receive blocks below: history, env.message, minLength, the destination
          // and the first To tag of a request.
          for (int k = 0; k < 3; k++)
          {
            CapturedSipMessage failover = messages.get(i + k);
            if (failover != triple.third)
            {
              history.add(failover);
              env.message = failover;
              stats.minLength++;
              long ms = failover.receivedTime;
              if (failover.isRequest)
              {
                serverHost = failover.remoteHost + ":" + failover.remotePort;
                if (snapshot.runTag == null &&
                  !failover.getToTag().isEmpty()) snapshot.runTag = failover.getToTag();
              }
            }
          }
          // the answer to the NOTIFY, written as an answer to the NOTIFY
          CapturedSipMessage observed = env.message;
          // env.message is set to the NOTIFY for a moment, so formatMessage treats the answer as a
          // response to the request just received, then restored.
          env.message = triple.second;
          String body = formatMessage(triple.third, snapshot,
            env, stats, (CapturedSipMessage)state.sessions.get(triple.third),
            history, variables);
          env.message = observed;
          stats.maxDepth++;
          // Layout: a condition jumps to notifyFirst when a NOTIFY comes first. The straight path
          // receives the 2xx and the NOTIFY, sends the answer and jumps to notifyDone. The
          // labelled path sends the answer, skips the 2xx receive when the condition on the status
          // holds, and meets at notifyDone.
          scenario.append("----------\r\n" +
            "condition=if (REQ == NOTIFY) goto " + first2 + "\r\n\r\n");
          scenario.append(formatMessageLine(triple.first, false));
          // Positions are kept after these two receive blocks so set_Variable blocks can follow
          // them; the 2xx receive on the second path gets none.
          insertAt.put(triple.first, scenario.length());
          scenario.append(formatMessageLine(triple.second, false));
          insertAt.put(triple.second, scenario.length());
          scenario.append("---------->\r\n" + body);
          scenario.append("----------\r\n" +
            "goto=" + bye + "\r\n\r\n");
          scenario.append("----------\r\n" +
            "label=" + first2 + "\r\n\r\n");
          scenario.append("---------->\r\n" + body);
          scenario.append("----------\r\n" +
            "condition=if (Resp == " + triple.first.statusCode + ") goto " + bye + "\r\n\r\n");
          scenario.append(formatMessageLine(triple.first, false));
          scenario.append("----------\r\n" +
            "label=" + bye + "\r\n\r\n");
          log.add(" <--- " + triple.first.getMethodOrStatus() + " and NOTIFY, in either order");
          log.add(" ---> " + triple.third.getMethodOrStatus() + " (to the NOTIFY)");
          // The time base moves to the last of the three messages. i += 2 with the loop's i++
          // continues after the group.
          lastMediaEnd = messages.get(i + 2).receivedTime;
          i += 2;
          continue;
        }

        if (incoming)
        {
          // The pause id "m<index>" lets the user choose per message; the gap is measured from the
          // last event.
          long ms = Math.max(0L, (msg.receivedTime - lastMediaEnd) / 1000000L);
          boolean pauseed = appendPause(stats, p_config, "m" + msg.index,
            "---> " + msg.getMethodOrStatus(), ms, scenario, log);
          // without a pause of its own, wait until the RTP that plays has played out
          long playOut;
          // With reassemble set and no pause written, waits while RTP still plays, up to the
          // earlier of this message and the last packet. Example: lastMediaEnd 10000 ms, last
          // packet at 10400 ms and message at 11000 ms give a 400 ms pause; under 1 ms none.
          if (p_config.reassemble && anticipation >= 0 && !pauseed &&
            (playOut = (Math.min(msg.receivedTime, anticipation) - lastMediaEnd) / 1000000L) >= 1)
          {
            scenario.append("----------\r\n" +
              "cmd_Pause=" + playOut + "\r\n\r\n");
            log.add(" ---- pause " + playOut + " ms (RTP plays out)");
          }
          // Once a message is at or after the last packet, nothing is playing any more.
          if (msg.receivedTime >= anticipation) anticipation = -1;
          String where = msg.localHost + ":" + msg.localPort;
          // A new destination writes cmd_setRemote. The peer's own address becomes keywords, and
          // an IPv6 destination gets only a warning, leaving serverHost unchanged.
          if (serverHost != null && !where.equals(serverHost))
          {
            if (msg.localHost.indexOf(':') >= 0)
            {
              stats.includes.add(msg.getMethodOrStatus() + " goes to the IPv6 address " +
                msg.localHost + ", which differs from the remote address; cmd_setRemote " +
                "does not take IPv6 addresses, so it goes to the remote address.");
            }
            else
            {
              String target = env.label != null && where.equals(env.label + ":" + env.offset) ?
                "[remote_ip]:[remote_port]" : where;
              scenario.append("----------\r\n" +
                "cmd_setRemote=" + target + "\r\n\r\n");
              log.add(" ---- send to " + target);
              serverHost = where;
            }
          }
          // Built from the shared state, so the state left by the previous message matters.
          scenario.append("---------->" + retransSuffix(msg) + "\r\n" +
            formatMessage(msg, snapshot, env,
              stats, (CapturedSipMessage)state.sessions.get(msg), history, variables));
          log.add(" ---> " + msg.getMethodOrStatus() +
            (retransSuffix(msg).isEmpty() ? "" : " ;retrans"));
          // maxDepth counts send blocks and minLength receive blocks, including those of NOTIFY
          // groups.
          stats.maxDepth++;
        }
        else
        {
          // provisional responses may not come
          boolean optional = !msg.isRequest && msg.statusCode < 200;
          // A provisional response is marked optional and can be missing when the scenario runs.
          scenario.append(formatMessageLine(msg, optional));
          log.add(" <--- " + msg.getMethodOrStatus() + (optional ? " (optional)" : "") +
            (retransSuffix(msg).isEmpty() ? "" : " ;retrans"));
          // The position right after this receive block, where a set_Variable for this message is
          // inserted later.
          insertAt.put(msg, scenario.length());
          history.add(msg);
          env.message = msg;
          stats.minLength++;
          // A received request sets where the next sends go: its remoteHost and remotePort.
          if (msg.isRequest) serverHost = msg.remoteHost + ":" + msg.remotePort;
          // The To tag of the first received request with one becomes the dialog's own tag, unless
          // one is already set.
          if (snapshot.runTag == null && msg.isRequest &&
            !msg.getToTag().isEmpty()) snapshot.runTag = msg.getToTag();
        }
        lastMediaEnd = msg.receivedTime;
      }
      // The last message's time; the next client dialog measures its pause from here.
      previousTime = messages.get(messages.size() - 1).receivedTime;
    }
    // RTP streams that start after the last SIP message of their dialog
    for (Map.Entry<CapturedCallFlow, FlowState2> e : states.entrySet())
    {
      FlowState2 state = e.getValue();
      // Streams never reached by state.sequence start after the dialog's last message and are only
      // reported.
      if (state.sequence < state.files.size())
        stats.includes.add(state.files.size() - state.sequence + " RTP stream(s) of " +
          dialogLabel(e.getKey()) +
          " start after its last SIP message and are not played by the scenario.");
    }

    // audio and multimedia are set by rewriteSdp while messages were formatted.
    if (env.audio) stats.includes.add("a=rtcp lines of the SDP were left out: they " +
      "gave the RTCP port of the capture, and the media port is a keyword.");
    if (env.multimedia) stats.includes.add("The SDP has ICE candidate lines (a=candidate) that hold " +
      "addresses and ports of the capture. They were kept as they are.");
    if (clientScenario && env.label != null) stats.includes.add("Run SIP Inspector as a client with the remote " +
      "address " + stats.suffix + " (or the address of the system under test).");

    stats.maxLength = kept.size();
    StringBuilder sb = new StringBuilder(2048);
    // Border line of the header comment.
    String f = "////////////////////////////////////////////////////////////////////////////////";
    sb.append(f).append("\r\n");
    sb.append("// ").append(clientScenario ? "Client" : "Server").append(
      ": made from the capture ").append(p_config.filter).append("\r\n");
    sb.append("//\r\n");
    sb.append("// Endpoint ").append(p_endpoint).append(" (").append(stats.prefix).append(")");
    if (env.label != null) sb.append(", the other side is ").append(stats.suffix);
    sb.append(", ").append(env.source).append(", ").append(kept.size()).append(kept.size() == 1 ?
      " dialog" : " dialogs").append("\r\n");
    sb.append("// Addresses, ports, branch, CSeq and the media port are adapted for replay. Tags are generated unless dialog IDs are kept.\r\n");
    boolean perDialog = false;
    // One dialog with kept IDs is enough for the collision note.
    for (OutputSpec spec : (Collection<OutputSpec>) env.ordered.values()) perDialog |= spec.perDialog;
    if (perDialog) sb.append("// Kept dialog IDs include the captured Call-ID and From/To " +
      "tags; repeated or parallel runs can collide with the original dialog.\r\n");
    if (captureOrder) sb.append("// The messages of all dialogs are " +
      "in one sequence, in the order of the capture. Run it with \"Don't check Call-ID\" " +
      "(-noCID): one call gets every message.\r\n");
    for (String warning : (List<String>) stats.includes) sb.append("// WARNING: ").append(warning).append("\r\n");
    sb.append("//\r\n// SIP Messages\r\n");
    for (String line : log) sb.append("// ").append(line).append("\r\n");
    sb.append(f).append("\r\n\r\n");
    // label holds the final result: header comment first, then the scenario body.
    stats.label = sb.toString() + scenario;
    return stats;
  }

  /**
   * Direction and method or status of every message of the dialog; dialogs
   * with the same signature run the same way.
   */
  private static String dialogSignature(CapturedCallFlow p_flow, String p_side)
  {
    // Example: an endpoint INVITE followed by a received response gives ">INVITE|<" and the
    // response's method or status and '|'. Two dialogs with equal strings run the same way message
    // by message.
    StringBuilder sb = new StringBuilder();
    for (CapturedSipMessage m : (List<CapturedSipMessage>) p_flow.findMessages(p_side))
      sb.append(m.requestUri.equals(p_side) ? '>' : '<').append(m.getMethodOrStatus()).append('|');
    return sb.toString();
  }

  /**
   * Media type of the m line with the given port in an SDP sent by the
   * endpoint, or null if no such line exists.
   */
  private static String mediaAddressForPort(CapturedCallFlow p_flow, String p_endpoint, int p_port)
  {
    // The name says address, but the result is the media type of the first m line with that port,
    // from the endpoint's SDP in this dialog.
    for (CapturedSipMessage msg : (List<CapturedSipMessage>) p_flow.findMessages(p_endpoint))
    {
      if (!msg.requestUri.equals(p_endpoint) || !msg.isSdp()) continue;
      // The port is parsed from the m line as an int, matching the Integer keys used elsewhere.
      for (String[] m : parseMediaLines(msg.body))
        if (Integer.parseInt(m[1]) == p_port) return m[0];
    }
    return null;
  }

  /**
   * Records a possible pause and writes cmd_Pause when the user chose it for
   * this id, or else when the configuration asks for it.
   *
   * @return true if the pause was written
   */
  private static boolean appendPause(ConverterSettings st, CaptureConfig p_config, String id,
    String description, long ms, StringBuilder buf, List log)
  {
    // A choice stored in aliases for this id wins over shouldRotate. Either way ms must be at
    // least 1: a 0 ms gap never pauses, even when chosen. The single & evaluates both sides.
    boolean rotating = (p_config.aliases != null && p_config.aliases.containsKey(id) ?
      ((Boolean)p_config.aliases.get(id)).booleanValue() :
      p_config.shouldRotate(ms)) & ms >= 1;
    // Every candidate pause is recorded, written or not, with its id, text and length.
    st.filters.add(new SessionKey(id, description, ms, rotating));
    if (rotating)
    {
      buf.append("----------\r\n" +
        "cmd_Pause=").append(ms).append("\r\n\r\n");
      log.add(" ---- pause " + ms + " ms");
    }
    return rotating;
  }

  /** The key with the highest count; on a tie the smallest key. */
  private static String mostFrequentKey(Map<String, Integer> p_counts)
  {
    // An empty map gives null; callers then use defaults or skip.
    String best = null;
    int bestCount = -1;
    // Ties compare keys as strings, so "10000" beats "5060".
    for (Map.Entry<String, Integer> e : p_counts.entrySet())
      if (e.getValue() > bestCount ||
        (e.getValue() == bestCount && e.getKey().compareTo(best) < 0))
      {
        best = e.getKey();
        bestCount = e.getValue();
      }
    return best;
  }

  // ===================================================================
  // Helpers
  // ===================================================================

  /** Via value: transport, host, optional port and the rest. */
  private static final java.util.regex.Pattern VIA_PATTERN =
    java.util.regex.Pattern.compile(
      "^SIP/2\\.0/(\\w+)\\s+(\\[[^\\]]+\\]|[^;:\\s]+)(?::(\\d+))?(.*)$",
      java.util.regex.Pattern.DOTALL);

  /** Literal address of a host; the host itself if it cannot be resolved. */
  private static String resolveHost(String p_host)
  {
    try
    {
      // A literal address comes back in the standard text form of InetAddress, for example a full
      // IPv6 form; a name is looked up.
      return java.net.InetAddress.getByName(p_host).getHostAddress();
    }
    catch (Exception ex)
    {
      // Any failure keeps the input, so callers can still compare the text.
      return p_host;
    }
  }

  /**
   * Replaces the host in the text with p_localIp; a port equal to p_port
   * becomes p_localPort, any other port is kept.
   */
  private static String rewriteAddressPort(String p_text, String p_host, int p_port,
    String p_localIp, String p_localPort)
  {
    // An IPv6 host is matched only in brackets, and each bracketed literal is resolved before
    // comparing, so different spellings of one address match.
    if (p_host.indexOf(':') >= 0)
    {
      // IPv6: bracketed addresses, compared after resolving
      java.util.regex.Matcher m = java.util.regex.Pattern.compile(
        "\\[([0-9A-Fa-f:.]+)\\](?::(\\d+))?").matcher(p_text);
      StringBuffer out = new StringBuffer();
      while (m.find())
      {
        // A port equal to p_port becomes the port keyword; another port is kept, and no port stays
        // absent.
        String replacement = resolveHost(m.group(1)).equals(p_host) ?
          ((m.group(2) != null && Integer.parseInt(m.group(2)) == p_port) ?
          p_localIp + ":" + p_localPort :
          p_localIp + (m.group(2) == null ? "" : ":" + m.group(2))) : m.group();
        // quoteReplacement keeps '$' and '\' in the replacement from being read as group
        // references.
        m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(replacement));
      }
      m.appendTail(out);
      return out.toString();
    }
    // the host only as a whole word, not as part of a longer name or address
    String pattern = "(?<![\\w.])" + java.util.regex.Pattern.quote(p_host) +
      "(?::(\\d+))?(?![\\w.])";
    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(pattern)
      .matcher(p_text);
    StringBuffer out = new StringBuffer();
    while (matcher.find())
    {
      String replacement = (matcher.group(1) != null &&
        Integer.parseInt(matcher.group(1)) == p_port) ?
        p_localIp + ":" + p_localPort :
        p_localIp + (matcher.group(1) == null ? "" : ":" + matcher.group(1));
      matcher.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  /**
   * Replaces the endpoint's addresses, the address of the other side and the
   * transport parameter with their keywords.
   */
  private static String rewriteAddresses(String p_text, ConversationState p_env)
  {
    // Every endpoint host is paired with the voted port. The other side is handled after them and
    // the transport last.
    for (String host : (Set<String>) p_env.seen)
      p_text = rewriteAddressPort(p_text, host, p_env.frames, "[local_ip]", "[local_port]");
    if (p_env.label != null)
      p_text = rewriteAddressPort(p_text, p_env.label, p_env.offset, "[remote_ip]", "[remote_port]");
    // The transport parameter is replaced whatever its case, for example ";transport=tcp" when the
    // vote was TCP.
    if (p_env.source != null)
      p_text = java.util.regex.Pattern.compile(";transport=" + p_env.source,
        java.util.regex.Pattern.CASE_INSENSITIVE).matcher(p_text)
        .replaceAll(java.util.regex.Matcher.quoteReplacement(";transport=[transport]"));
    return p_text;
  }

  /** m line: media type and port. */
  private static final java.util.regex.Pattern MEDIA_PATTERN =
    java.util.regex.Pattern.compile("^m=(\\w+)\\s+(\\d+)\\s");

  /** @return one entry per m line: {media type, port} */
  private static List<String[]> parseMediaLines(String p_body)
  {
    List<String[]> media = new ArrayList<>();
    // Lines split on CRLF or LF. Example: "m=audio 49170 RTP/AVP 0" gives {"audio", "49170"}; the
    // pattern needs whitespace right after the port.
    for (String line : p_body.split("\r?\n"))
    {
      java.util.regex.Matcher m = MEDIA_PATTERN.matcher(line);
      if (m.find()) media.add(new String[]
      {
        m.group(1), m.group(2)
      });
    }
    return media;
  }

  /**
   * Groups: the RTCP port and the address.
   */
  private static final java.util.regex.Pattern RTCP_PATTERN =
    java.util.regex.Pattern.compile("^a=rtcp:(\\d+) IN IP[46] (\\S+)\\s*$");

  /**
   * Groups 1 to 3 (user name, session id, version) are kept; group 4 is the address.
   */
  private static final java.util.regex.Pattern ORIGIN_PATTERN =
    java.util.regex.Pattern.compile("^o=(\\S+) (\\S+) (\\S+) IN IP[46] (\\S+)\\s*$");

  /**
   * Group 1 is the address; the optional "/..." suffix in group 2 is kept as it is.
   */
  private static final java.util.regex.Pattern CONNECTION_PATTERN =
    java.util.regex.Pattern.compile("^c=IN IP[46] ([^/\\s]+)(/\\S+)?\\s*$");

  /**
   * Only audio and video m lines get port keywords; other media types keep their ports.
   */
  private static final java.util.regex.Pattern MEDIA_PORT_PATTERN =
    java.util.regex.Pattern.compile("^(m=(?:audio|video)) (\\d+)(\\s.*)$");

  /**
   * Replaces the endpoint's addresses in the SDP and the port of the first
   * audio and video stream with keywords. a=rtcp lines that give the port
   * next to a media port are left out; ICE candidate lines are kept.
   */
  private static String rewriteSdp(String p_body, ConversationState p_env)
  {
    // Output lines always end in CRLF, whatever the input used.
    StringBuilder out = new StringBuilder(p_body.length() + 64);
    boolean audioDone = false;
    boolean videoDone = false;
    // port of the first audio and of the first video stream
    int audioPort = -1;
    int videoPort = -1;
    // First pass: ports of the first audio and the first video stream, used to spot RTCP ports at
    // media port + 1.
    for (String[] media : parseMediaLines(p_body))
    {
      if (media[0].equals("audio") && audioPort < 0)
        audioPort = Integer.parseInt(media[1]);
      else if (media[0].equals("video") && videoPort < 0)
        videoPort = Integer.parseInt(media[1]);
    }

    for (String line : p_body.split("\r?\n"))
    {
      // Empty lines are dropped; formatMessage adds the closing blank line itself.
      if (line.isEmpty()) continue;

      java.util.regex.Matcher m = RTCP_PATTERN.matcher(line);
      // A local a=rtcp line whose port is not next to a media port keeps its port and gets address
      // keywords. Example with audio on 4000: "a=rtcp:5000 IN IP4 <local>" becomes "a=rtcp:5000 IN
      // [IP_ver] [local_ip_sdp]".
      if (m.matches() && isLocalAddress(m.group(2), p_env) &&
        (audioPort <= 0 || Integer.parseInt(m.group(1)) != audioPort + 1) &&
        (videoPort <= 0 || Integer.parseInt(m.group(1)) != videoPort + 1))
      {
        out.append("a=rtcp:").append(m.group(1))
          .append(" IN [IP_ver] [local_ip_sdp]\r\n");
        continue;
      }
      // an RTCP port next to a media port is left out
      if (line.startsWith("a=rtcp:"))
      {
        // Handles both "a=rtcp:4001" and "a=rtcp:4001 IN IP4 ..."; a port that does not parse
        // leaves the line in place.
        String[] p = line.substring(7).trim().split("[ /]");
        try
        {
          int port = Integer.parseInt(p[0]);
          if ((audioPort > 0 && port == audioPort + 1) ||
            (videoPort > 0 && port == videoPort + 1))
          {
            // With audio on 4000, "a=rtcp:4001" is dropped and the header comment gets a note.
            p_env.audio = true;
            continue;
          }
        }
        catch (NumberFormatException ex)
        {
        }
      }
      // Candidate lines are flagged for a warning and kept unchanged.
      if (line.startsWith("a=candidate:")) p_env.multimedia = true;

      // Checked in order o, c, m; a line is rewritten by at most one of them.
      m = ORIGIN_PATTERN.matcher(line);
      if (m.matches() && isLocalAddress(m.group(4), p_env))
      {
        line = "o=" + m.group(1) + " " + m.group(2) + " " + m.group(3) + " IN [IP_ver] [local_ip_sdp]";
      }
      else
      {
        m = CONNECTION_PATTERN.matcher(line);
        if (m.matches() && isLocalAddress(m.group(1), p_env))
        {
          line = "c=IN [IP_ver] [local_ip_sdp]" + (m.group(2) == null ? "" : m.group(2));
        }
        else
        {
          m = MEDIA_PORT_PATTERN.matcher(line);
          if (m.matches())
          {
            boolean audio = m.group(1).equals("m=audio");
            // a disabled stream (port 0) keeps its port
            if (audio && !audioDone && !m.group(2).equals("0"))
            {
              // Only the first enabled audio line and the first enabled video line get keywords;
              // later ones keep their ports.
              audioDone = true;
              line = m.group(1) + " [media_port]" + m.group(3);
            }
            else if (!audio && !videoDone && !m.group(2).equals("0"))
            {
              videoDone = true;
              line = m.group(1) + " [video_port]" + m.group(3);
            }
          }
        }
      }
      out.append(line).append("\r\n");
    }
    return out.toString();
  }

  /** Is the host, with or without brackets, one of the endpoint's addresses? */
  private static boolean isLocalAddress(String p_host, ConversationState p_env)
  {
    // Brackets are stripped. A name with ':' on both sides is also compared after resolving, so
    // IPv6 spellings match.
    String host = p_host.startsWith("[") && p_host.endsWith("]") ?
      p_host.substring(1, p_host.length() - 1) : p_host;
    for (String known : (Set<String>) p_env.seen)
      if (known.equals(host) ||
        (known.indexOf(':') >= 0 && host.indexOf(':') >= 0 && resolveHost(host).equals(known)))
        return true;
    return false;
  }

  /**
   * User part after sip: or sips: up to '@', skipping an optional ":password". Example:
   * "<sip:100:pw@pbx>" gives "100".
   */
  private static final java.util.regex.Pattern SIP_USER_PATTERN =
    java.util.regex.Pattern.compile("sips?:([^@;>\\s:]+)(?::[^@;>\\s]*)?@",
      java.util.regex.Pattern.CASE_INSENSITIVE);

  /**
   * Long and compact names of the headers whose user parts get placeholders.
   */
  private static final String[] ADDRESS_HEADERS =
  {
    "From", "f", "To", "t", "Contact", "m", "P-Asserted-Identity",
    "P-Preferred-Identity", "Remote-Party-ID"
  };

  /**
   * Null is read as empty text; no user part gives null.
   */
  private static String extractUser(String p_sipUri)
  {
    java.util.regex.Matcher m = SIP_USER_PATTERN.matcher(p_sipUri == null ? "" : p_sipUri);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Swap the user part of the SIP URIs for its placeholder, in the request
   * line and in the headers that carry addresses.
   */
  private static void applyUserPlaceholders(List<String> p_lines, CapturedSipMessage msg, ConversationState p_env)
  {
    // Dialogs without users in byId are left as they are.
    String[] users = (String[])p_env.byId.get(msg.callId);
    if (users == null) return;

    for (int i = 0; i < p_lines.size(); i++)
    {
      String line = p_lines.get(i);
      if (i == 0)
      {
        if (!msg.isRequest) continue;
      }
      else
      {
        int colon = line.indexOf(':');
        boolean ok = false;
        if (colon > 0)
        {
          String name = line.substring(0, colon).trim();
          for (String h : ADDRESS_HEADERS)
            if (name.equalsIgnoreCase(h)) ok = true;
        }
        if (!ok) continue;
      }

      // From user first, then To user. Example with users {"100","200"}: "To: <sip:200@pbx>"
      // becomes "To: <sip:[toUsername]@pbx>".
      String replaced = replaceUserPlaceholder(line, users[0], "[fromUsername]");
      if (users[1] != null)
        replaced = replaceUserPlaceholder(replaced, users[1], "[toUsername]");
      p_lines.set(i, replaced);
    }
  }

  /** Only the user right after "sip:" or "sips:" and in front of the @ is replaced. */
  private static String replaceUserPlaceholder(String p_line, String p_user, String p_placeholder)
  {
    // The lookahead needs '@', or ':password@', right after the user, so user "100" does not match
    // inside "sip:1000@".
    return java.util.regex.Pattern.compile("(sips?:)" + java.util.regex.Pattern.quote(p_user) +
      "(?=(?::[^@;>\\s]*)?@)", java.util.regex.Pattern.CASE_INSENSITIVE)
      .matcher(p_line)
      .replaceAll("$1" + java.util.regex.Matcher.quoteReplacement(p_placeholder));
  }

  /** username="..." of a Digest header. */
  private static final java.util.regex.Pattern USERNAME_PATTERN =
    java.util.regex.Pattern.compile("username\\s*=\\s*\"([^\"]*)\"",
      java.util.regex.Pattern.CASE_INSENSITIVE);

  /**
   * Writes a message in SIP Inspector syntax.
   *
   * @param p_dialog   the request of the other side that this response
   *         answers, or null
   * @param p_history  messages received so far
   * @param p_variable (message, suffix) &rarr; variable expression like
   *         {@code [$tx3fromtag]}; null = no variables
   */
  private static String formatMessage(CapturedSipMessage p_msg, OutputSpec p_snapshot,
    ConversationState table, ConverterSettings scenario, CapturedSipMessage p_dialog, List p_history,
    HeaderLookup p_variable)
  {
    List<String> lines = new ArrayList<>();
    // The last received message counts only when it belongs to the same call.
    CapturedSipMessage p_previous = table.message != null &&
      table.message.callId.equals(p_msg.callId) ? table.message : null;
    // response to the request received just before it
    boolean last = !p_msg.isRequest && p_previous != null && p_previous.isRequest &&
      p_previous.cseq == p_msg.cseq && p_previous.method.equals(p_msg.method);
    // response to an earlier request: its values come from variables
    boolean p_use = !p_msg.isRequest && !last && p_dialog != null &&
      p_variable != null && usesLongHeaderNames(p_dialog);

    // headersIdx numbers the response's Via headers as via1, via2, ...; rrIdx numbers Record-Route
    // headers the same way.
    int headersIdx = 0;
    int rrIdx = 0;
    // The first message formatted without a known own tag sets it: a request's From tag, or a
    // response's To tag. isDialogTag later turns this tag into [call_number].
    if (p_snapshot.runTag == null)
    {
      if (p_msg.isRequest) p_snapshot.runTag = p_msg.getFromTag().isEmpty() ? null : p_msg.getFromTag();
      else if (!p_msg.getToTag().isEmpty()) p_snapshot.runTag = p_msg.getToTag();
    }

    // Request lines get address keywords; response status lines are copied.
    lines.add(p_msg.isRequest ? rewriteAddresses(p_msg.startLine, table) : p_msg.startLine);

    // sBy and truncate make [last_Record-Route:] and [last_Via:] appear once for all such headers.
    boolean sBy = false;
    boolean truncate = false;
    for (SipHeader h : (List<SipHeader>) p_msg.headers)
    {
      String name = h.headerName;
      String value = h.getValue();

      if (CapturedSipMessage.nameMatches(name, "Via", "v"))
      {
        if (!p_msg.isRequest)
        {
          if (last)
          {
            // When answering the request just received, all Via headers become one [last_Via:].
            if (!truncate) lines.add("[last_Via:]");
            truncate = true;
            continue;
          }
          // Each Via, up to the number in the answered request, becomes a variable; extra ones are
          // copied with rewritten addresses.
          if (p_use && ++headersIdx <= p_dialog.getHeaders("Via", "v").size())
          {
            lines.add(name + ": " + p_variable.var(p_dialog, "via" + headersIdx));
            continue;
          }
          lines.add(rewriteAddresses(h.rawLine, table));
        }
        else
        {
          lines.add(name + ": " + rewriteVia(value, p_msg, table));
        }
      }
      else if (CapturedSipMessage.nameMatches(name, "From", "f"))
      {
        // With kept dialog IDs, From and To keep their tags and only addresses change.
        if (p_snapshot.perDialog) lines.add(name + ": " + rewriteAddresses(value, table));
        else
        {
          if (last && value.equals(p_previous.getFrom()))
          {
            lines.add("[last_From:]");
          }
          else if (p_use && value.equals(p_dialog.getFrom()))
          {
            lines.add(name + ": " + p_variable.var(p_dialog, "from"));
          }
          else
          {
            // The endpoint's own tag becomes tag=[call_number]; other tags stay.
            lines.add(name + ": " + withTagPlaceholder(rewriteAddresses(value, table),
              p_msg.getFromTag(), isDialogTag(p_msg.getFromTag(), p_snapshot) ? "[call_number]" : null));
          }
        }
      }
      else if (CapturedSipMessage.nameMatches(name, "To", "t"))
      {
        if (p_snapshot.perDialog) lines.add(name + ": " + rewriteAddresses(value, table));
        else if (last && value.equals(p_previous.getTo()))
        {
          lines.add("[last_To:]");
        }
        else if (last && !p_msg.getToTag().isEmpty() && p_previous.getToTag().isEmpty() &&
          value.equals(p_previous.getTo() + ";tag=" + p_msg.getToTag()) &&
          isDialogTag(p_msg.getToTag(), p_snapshot))
        {
          // Example: the received INVITE has To "<sip:200@pbx>" without a tag and the response
          // adds the dialog's own tag, giving "[last_To:];tag=[call_number]".
          lines.add("[last_To:];tag=[call_number]");
        }
        else if (p_use && value.equals(p_dialog.getTo()))
        {
          lines.add(name + ": " + p_variable.var(p_dialog, "to"));
        }
        // the response adds the dialog's own tag to the To of the request
        else if (p_use && !p_msg.getToTag().isEmpty() && p_dialog.getToTag().isEmpty() &&
          value.equals(p_dialog.getTo() + ";tag=" + p_msg.getToTag()) &&
          isDialogTag(p_msg.getToTag(), p_snapshot))
        {
          lines.add(name + ": " + p_variable.var(p_dialog, "to") + ";tag=[call_number]");
        }
        // a request to the tag of the message received just before
        else if (p_msg.isRequest && !p_msg.getToTag().isEmpty() &&
          p_previous != null && p_msg.getToTag().equals(peerTagOf(p_previous)))
        {
          // [peer_tag_param] takes the place of the whole tag parameter, not only its value.
          lines.add(name + ": " + replaceTagValue(rewriteAddresses(value, table),
            p_msg.getToTag(), "[peer_tag_param]"));
        }
        // a request to the tag of an earlier received message
        else if (p_msg.isRequest && !p_msg.getToTag().isEmpty() &&
          p_variable != null && findLastByPeerTag(p_history, p_msg.getToTag()) != null)
        {
          // A request's sender tag is in From and a response's in To, so the variable suffix
          // follows the kind of message.
          CapturedSipMessage peerMsg = findLastByPeerTag(p_history, p_msg.getToTag());
          lines.add(name + ": " + replaceTagValue(rewriteAddresses(value, table),
            p_msg.getToTag(), p_variable.var(peerMsg, peerMsg.isRequest ? "fromtag" : "totag")));
        }
        else
          lines.add(name + ": " + withTagPlaceholder(rewriteAddresses(value, table),
            p_msg.getToTag(), isDialogTag(p_msg.getToTag(), p_snapshot) ? "[call_number]" : null));
      }
      else if (CapturedSipMessage.nameMatches(name, "Call-ID", "i"))
      {
        if (last && value.equals(p_previous.callId))
        {
          lines.add("[last_Call-ID:]");
        }
        else if (p_use && value.equals(p_dialog.callId))
        {
          lines.add(name + ": " + p_variable.var(p_dialog, "cid"));
        }
        else if (p_snapshot.gzip && p_snapshot.perDialog)
        {
          lines.add(h.rawLine);
        }
        else if (p_snapshot.gzip)
        {
          // a new Call-ID for the dialog; the host part keeps or gets its keyword
          int i = value.indexOf('@');
          String host = "";
          if (i >= 0)
            host = isLocalAddress(value.substring(i + 1), table) ?
            "@[local_ip]" : rewriteAddresses(value.substring(i), table);
          lines.add(name + ": " + p_snapshot.fileNamePattern + host);
        }
        else if (p_previous != null && p_previous.callId.equals(value))
        {
          lines.add(name + ": [val_last_Call-ID:]");
        }
        else if (p_variable != null && findLastRequest(p_history, value) != null)
        {
          lines.add(name + ": " + p_variable.var(findLastRequest(p_history, value), "cid"));
        }
        else lines.add(h.rawLine);
      }
      else if (CapturedSipMessage.nameMatches(name, "CSeq", null))
      {
        if (p_use)
          lines.add(name + ": " + p_variable.var(p_dialog, "cseq"));
        else if (last)
          lines.add("[last_CSeq:]");
        else if (p_msg.isRequest)
        {
          int version;
          // Example after a server reset (version 1): the first request with CSeq 101 gets version
          // 1 and "[cseq]". A following BYE with CSeq 102 gets 1 + (102 - 101) = 2 and "[cseq+1]".
          // Math.max keeps versions at least 1.
          if (!p_snapshot.append)
            // the first request of the dialog: one more than the last request sent
            version = table.done ? table.version + 1 : table.version;
          else
            // later requests keep the distance of the captured numbers
            version = Math.max(1, p_snapshot.maxSize + (p_msg.cseq - p_snapshot.maxFiles));
          p_snapshot.append = true;
          p_snapshot.maxFiles = p_msg.cseq;
          p_snapshot.maxSize = version;
          table.done = true;
          int delta = version - table.version;
          // Written relative to the last version; a drop of two gives "[cseq-2]".
          String next = delta == 0 ? "[cseq]" : (delta > 0 ? "[cseq+" + delta + "]" : "[cseq" + delta + "]");
          table.version = version;
          lines.add(name + ": " + next + " " + p_msg.method);
        }
        else lines.add(h.rawLine);
      }
      else if (CapturedSipMessage.nameMatches(name, "Record-Route", null) && !p_msg.isRequest)
      {
        // Only responses reach here; Record-Route in requests is handled by the last else.
        if (last && !p_previous.getHeaders("Record-Route", null).isEmpty() &&
          sameRecordRoute(p_msg, p_previous))
        {
          if (!sBy) { lines.add("[last_Record-Route:]"); sBy = true; }
        }
        else if (p_use && !p_dialog.getHeaders("Record-Route", null).isEmpty() &&
          sameRecordRoute(p_msg, p_dialog))
        {
          if (++rrIdx <= p_dialog.getHeaders("Record-Route", null).size())
            lines.add(name + ": " + p_variable.var(p_dialog, "rr" + rrIdx));
          else lines.add(rewriteAddresses(h.rawLine, table));
        }
        else
          lines.add(rewriteAddresses(h.rawLine, table));
      }
      // credentials after a 401 or 407 are computed by SIP Inspector
      else if ((CapturedSipMessage.nameMatches(name, "Authorization", null) ||
        CapturedSipMessage.nameMatches(name, "Proxy-Authorization", null)) &&
        p_previous != null && !p_previous.isRequest &&
        (p_previous.statusCode == 401 || p_previous.statusCode == 407) &&
        USERNAME_PATTERN.matcher(value).find())
      {
        // The captured user name stays; the password becomes [authPassword].
        java.util.regex.Matcher u = USERNAME_PATTERN.matcher(value);
        u.find();
        lines.add(name + ": [authentication username=" + u.group(1) + "; password=[authPassword];]");
      }
      // RAck of a PRACK to the provisional response received just before
      else if (CapturedSipMessage.nameMatches(name, "RAck", null) && p_previous != null &&
        !p_previous.isRequest && p_previous.statusCode >= 101 &&
        p_previous.statusCode < 200 && matchesRack(value, p_previous))
      {
        // Applies only when RAck names exactly the RSeq, CSeq and method of that provisional
        // response.
        lines.add(name + ": [val_last_RSeq:] [val_last_CSeq:]");
      }
      else if (CapturedSipMessage.nameMatches(name, "Content-Length", "l"))
      {
        // Content-Length with a body becomes [len]; with an empty body the captured line stays.
        lines.add(p_msg.body.isEmpty() ? h.rawLine : name + ": [len]");
      }
      else lines.add(rewriteAddresses(h.rawLine, table));
    }
    // the From tag of the answered request, wherever it appears
    if (!p_msg.isRequest && p_dialog != null && p_variable != null &&
      usesLongHeaderNames(p_dialog) && !p_dialog.getFromTag().isEmpty())
    {
      // The start line is skipped. Any header text holding the answered request's From tag, not
      // only From, gets the variable.
      for (int i = 1; i < lines.size(); i++)
        if (((String)lines.get(i)).contains(p_dialog.getFromTag()))
          lines.set(i, ((String)lines.get(i))
            .replace(p_dialog.getFromTag(), p_variable.var(p_dialog, "fromtag")));
    }

    // Responses that neither answer the request just received nor use variables keep captured
    // dialog values, and the warning says so.
    if (!p_msg.isRequest && !last && p_use == false)
      scenario.includes.add("The response " + p_msg.getMethodOrStatus() +
        " (CSeq " + p_msg.cseq + " " + p_msg.method + ") does not answer the request " +
        "received just before it, so its Via, From, To and Call-ID are copied from the " +
        "capture and will not match a new call.");

    // User placeholders are applied last, over the address-rewritten lines.
    applyUserPlaceholders(lines, p_msg, table);

    StringBuilder outBuffer = new StringBuilder(512);
    for (String line : lines) outBuffer.append(line).append("\r\n");
    // A blank line ends the headers. An empty body adds one more CRLF; a body always ends with a
    // newline, then a blank line.
    outBuffer.append("\r\n");
    if (p_msg.body.isEmpty()) outBuffer.append("\r\n");
    else
    {
      // Only SDP bodies are rewritten; other bodies are copied as they are.
      String nub = p_msg.isSdp() ? rewriteSdp(p_msg.body, table) : p_msg.body;
      outBuffer.append(nub);
      if (!nub.endsWith("\r\n") && !nub.endsWith("\n")) outBuffer.append("\r\n");
      outBuffer.append("\r\n");
    }
    return outBuffer.toString();
  }

  /** Does the RAck value name the RSeq, CSeq and method of the response? */
  private static boolean matchesRack(String p_value, CapturedSipMessage p_previous)
  {
    SipHeader prack = p_previous.getHeader("RSeq", null);
    // Example: "1 101 INVITE" matches a provisional response with RSeq 1, CSeq 101 and method
    // INVITE; fewer than three tokens never match.
    String[] t = p_value.trim().split("\\s+");
    return prack != null && t.length >= 3 && t[0].equals(prack.getValue()) &&
      t[1].equals(String.valueOf(p_previous.cseq)) && t[2].equals(p_previous.method);
  }

  /** Same Record-Route headers, compared on the raw lines. */
  private static boolean sameRecordRoute(CapturedSipMessage p_a, CapturedSipMessage p_b)
  {
    List a = p_a.getHeaders("Record-Route", null);
    List b = p_b.getHeaders("Record-Route", null);
    // Order counts: the same headers in another order differ.
    if (a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++)
      if (!((SipHeader)a.get(i)).rawLine.equals(((SipHeader)b.get(i)).rawLine)) return false;
    return true;
  }

  /** The latest received message with the Call-ID that can hold variables. */
  private static CapturedSipMessage findLastRequest(List p_stack, String p_callId)
  {
    // Newest first; any message with the Call-ID qualifies, response or request, if it uses long
    // header names.
    for (int i = p_stack.size() - 1; i >= 0; i--)
      if (((CapturedSipMessage)p_stack.get(i)).callId.equals(p_callId) &&
        usesLongHeaderNames((CapturedSipMessage)p_stack.get(i))) return (CapturedSipMessage)p_stack.get(i);
    return null;
  }

  /** The latest received message whose sender tag is p_tag. */
  private static CapturedSipMessage findLastByPeerTag(List p_stack, String p_tag)
  {
    for (int i = p_stack.size() - 1; i >= 0; i--)
    {
      CapturedSipMessage msg = (CapturedSipMessage)p_stack.get(i);
      // Also newest first, and also limited to messages with long header names, so a variable can
      // be built.
      if (peerTagOf(msg).equals(p_tag) && usesLongHeaderNames(msg))
        return msg;
    }
    return null;
  }

  /** The tag of the side that sent the message. */
  private static String peerTagOf(CapturedSipMessage p_msg)
  {
    // Example: a received request gives its From tag, a received response its To tag.
    return p_msg.isRequest ? p_msg.getFromTag() : p_msg.getToTag();
  }

  /** Is the tag the endpoint's own tag of the dialog? */
  private static boolean isDialogTag(String p_tag, OutputSpec p_snapshot)
  {
    // An empty tag never counts, even when no own tag is known.
    return !p_tag.isEmpty() && p_tag.equals(p_snapshot.runTag);
  }

  /**
   * No placeholder, or no tag, leaves the value unchanged.
   */
  private static String withTagPlaceholder(String p_value, String p_tag, String p_placeholder)
  {
    if (p_placeholder == null || p_tag.isEmpty()) return p_value;
    return replaceTagValue(p_value, p_tag, p_placeholder);
  }

  /**
   * Replace the value of the last {@code tag=} in the header value;
   * {@code [peer_tag_param]} replaces the whole parameter.
   */
  private static String replaceTagValue(String p_value, String p_tag, String p_placeholder)
  {
    // The last "tag=<p_tag>" is used. Example: ";tag=abc;x" becomes ";tag=[call_number];x", or
    // ";[peer_tag_param];x" with that placeholder.
    int at = p_value.lastIndexOf("tag=" + p_tag);
    if (at < 0) return p_value;
    return p_placeholder.equals("[peer_tag_param]") ?
      p_value.substring(0, at) + p_placeholder + p_value.substring(at + 4 + p_tag.length()) :
      p_value.substring(0, at) + "tag=" + p_placeholder + p_value.substring(at + 4 + p_tag.length());
  }

  /** Via of a request: transport, sent-by and branch become keywords. */
  private static String rewriteVia(String p_value, CapturedSipMessage p_msg, ConversationState table)
  {
    java.util.regex.Matcher m = VIA_PATTERN.matcher(p_value);
    // A Via that does not match the pattern only gets address keywords.
    if (!m.matches()) return rewriteAddresses(p_value, table);

    String host = m.group(2);
    String port = m.group(3);
    String rest = m.group(4);

    // Example: "SIP/2.0/UDP h:5062;branch=z9hG4bKx" with UDP voted, h local and 5062 voted gives
    // "SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]".
    String sentBy = rewriteAddresses(host + (port == null ? "" : ":" + port), table);
    String branch = CapturedSipMessage.getParameter(p_value, "branch");
    if (!branch.isEmpty())
    {
      // a branch shared by several requests gets one generated value
      String key = p_msg.callId + "|" + branch;
      String generated = (String)table.byKey.get(key);
      // A branch generated in generateScenario is used when there is one; otherwise [branch]. Only
      // the exact "branch=<value>" text is replaced.
      rest = rest.replace("branch=" + branch, "branch=" + (generated != null ? generated : "[branch]"));
    }
    return "SIP/2.0/" + (table.source != null &&
      m.group(1).equalsIgnoreCase(table.source) ? "[transport]" : m.group(1)) + " " + sentBy + rest;
  }
}
