/*
 * Rewrites the text of an outgoing SIP request or response template so it fits the dialog built so
 * far in a scenario. SipMessage's template constructor calls applyDialogRules for requests and
 * applyChallenge for responses. For requests it passes the entries before the new entry's
 * position; for responses, the entries after it. Both read other entries through requestTextOf and
 * statusOf, which yield a description only for SipMessage entries of the wanted kind and
 * direction. Rewrites work on the [cseq] and [branch] placeholders and on added headers; outside
 * the returned string, only an earlier INVITE entry is changed, in its branch or its Supported
 * header.
 */
package unnamed;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Applies the dialog-correlation rewrite rules to generated SIP scenario messages: CSeq
 * numbering, the INVITE branch on CANCEL and on ACK to a non-2xx final response, 100rel on
 * the INVITE for PRACK, and authorization headers after a 401/407 challenge. */
final class SipDialogRewriter {
  /**
   * Matches the unnumbered placeholder left by the templates; replaceBranch and ensureUniqueBranch
   * look for this exact text.
   */
  private static final Pattern BRANCH_PARAM =
      Pattern.compile("branch=\\[branch\\]");
  /** Captures a numbered INVITE branch in group 1 and its number in group 2. */
  private static final Pattern BRANCH_VALUE_PATTERN =
      Pattern.compile("branch=(z9hG4bK(?:\\[run_tag\\]\\.)?\\[call_number\\]inv(\\d+))");

  /**
   * Returns the method of a SipMessage request with the given direction, or null for any other
   * entry, so callers can compare with equalsIgnoreCase without their own null checks.
   */
  private static String requestTextOf(ScenarioEntry entry,
      MessageDirection direction) {
    if (entry.kind == ScenarioEntryKind.REQUEST && entry.direction == direction
        && entry instanceof SipMessage) {
      return ((SipMessage) entry).getDescription();
    }
    return null;
  }

  /**
   * Only received responses count here; a response this side sent yields null.
   */
  private static String statusOf(ScenarioEntry entry) {
    if (entry.kind == ScenarioEntryKind.RESPONSE
        && entry.direction == MessageDirection.IN && entry instanceof SipMessage) {
      return ((SipMessage) entry).getDescription();
    }
    return null;
  }

  /**
   * Tries Content-Type first, then Content-Length; with neither, the header is not added and the
   * message comes back unchanged. The line is passed without a CRLF because one is appended here.
   */
  private static String insertBeforeHeaders(String msg, String line) {
    int insertPosition = msg.indexOf("Content-Type:");
    if (insertPosition < 0) {
      insertPosition = msg.indexOf("Content-Length:");
    }
    if (insertPosition < 0) {
      return msg;
    }
    return msg.substring(0, insertPosition) + line + "\r\n" + msg.substring(insertPosition);
  }

  /** Applies all correlation rules. The dialog correlations decide CSeq, INVITE lookup and
   * challenges; the full history is searched for branch numbers already in use. */
  static String applyDialogRules(String msg, String requestType, List dialogCorrelations,
      List fullHistory) {
    // With nothing earlier to correlate, the template keeps its own CSeq offset and [branch].
    if (dialogCorrelations == null || dialogCorrelations.isEmpty()) {
      return msg;
    }
    // Without a separate history, branch numbers are looked for only among the dialog entries.
    if (fullHistory == null) {
      fullHistory = dialogCorrelations;
    }
    // Tracks the CSeq offset of the last outgoing request, the highest offset and the last
    // INVITE's offset; a NEW_DIALOG entry starts counting again.
    int nextCseq = 1;
    int maxCseq = 1;
    int inviteCseq = -1;
    for (ScenarioEntry prevMsg : (List<ScenarioEntry>) dialogCorrelations) {
      if (prevMsg.kind == ScenarioEntryKind.NEW_DIALOG) {
        nextCseq = 1;
        maxCseq = 1;
        inviteCseq = -1;
        continue;
      }
      if (requestTextOf(prevMsg, MessageDirection.OUT) == null) {
        continue;
      }
      // Only the first CSeq placeholder of each sent request counts: [cseq] keeps the running
      // offset, [cseq+2] adds 2 and [cseq-1] subtracts 1. A request whose CSeq is not a
      // placeholder is skipped, and is not remembered as the INVITE either.
      Matcher cseqMatch = CSEQ_PATTERN.matcher(((SipMessage) prevMsg).wire.toString());
      if (cseqMatch.find()) {
        if (cseqMatch.group(1) != null) {
          int cseqDelta = Integer.parseInt(cseqMatch.group(2));
          nextCseq += ("+".equals(cseqMatch.group(1)) ? cseqDelta : -cseqDelta);
        }
        maxCseq = Math.max(maxCseq, nextCseq);
        if ("INVITE".equalsIgnoreCase(requestTextOf(prevMsg, MessageDirection.OUT))) {
          inviteCseq = nextCseq;
        }
      }
    }
    // ACK and CANCEL carry the INVITE's CSeq; every other request gets a number above the
    // dialog's highest.
    int targetCseq;
    if ("ACK".equals(requestType) || "CANCEL".equals(requestType)) {
      targetCseq = inviteCseq;
    } else {
      targetCseq = maxCseq + 1;
    }
    // Without an earlier INVITE, ACK and CANCEL keep their CSeq as written
    if (targetCseq >= 0) {
      // Example: a sent INVITE with [cseq+1] leaves nextCseq 2, maxCseq 2 and inviteCseq 2. A new
      // BYE targets 3, so diff is 1 and it gets [cseq+1]; a new ACK targets 2, so diff is 0 and it
      // gets [cseq].
      int diff = targetCseq - nextCseq;
      String placeholder;
      if (diff == 0) {
        placeholder = "[cseq]";
      } else if (diff > 0) {
        placeholder = "[cseq+" + diff + "]";
      } else {
        placeholder = "[cseq" + diff + "]";
      }
      // Only the first CSeq placeholder is rewritten, and a message without one is left alone;
      // quoteReplacement keeps '$' and backslashes in the replacement literal.
      msg = CSEQ_PATTERN.matcher(msg).replaceFirst(Matcher.quoteReplacement("CSeq: " + placeholder));
    }
    // CANCEL, and ACK to a non-2xx final response, reuse the INVITE's branch.
    if ("CANCEL".equals(requestType)) {
      // A CANCEL with no sent INVITE in the dialog keeps its [branch].
      SipMessage invite = findInviteRequest(dialogCorrelations);
      if (invite == null) {
        return msg;
      }
      return replaceBranch(msg, ensureUniqueBranch(invite, fullHistory));
    }
    if ("ACK".equals(requestType)) {
      SipMessage invite = findInviteRequest(dialogCorrelations);
      if (invite == null) {
        return msg;
      }
      // Looks back to the INVITE for the latest final response: 3xx-6xx, or 2xx
      boolean failureAnswered = false;
      // Walks back from the newest entry and stops at the INVITE itself. A status of three
      // characters starting with '3' or higher marks a failure. A 2xx met first ends the search,
      // so the ACK keeps its own [branch]. Other statuses, 1xx included, are passed over.
      for (int backwardIndex = dialogCorrelations.size() - 1; backwardIndex >= 0
          && dialogCorrelations.get(backwardIndex) != invite; backwardIndex--) {
        String status = statusOf((ScenarioEntry) dialogCorrelations.get(backwardIndex));
        if (status != null && status.length() == 3 && status.charAt(0) >= '3') {
          failureAnswered = true;
          break;
        }
        if (status != null && status.length() == 3 && status.charAt(0) == '2') {
          break;
        }
      }
      if (failureAnswered) {
        return replaceBranch(msg, ensureUniqueBranch(invite, fullHistory));
      }
      return msg;
    }
    if ("PRACK".equals(requestType)) {
      SipMessage invite = findInviteRequest(dialogCorrelations);
      if (invite != null) {
        // Changes the earlier INVITE entry in place, in both its sent and its displayed text, so
        // it advertises 100rel. The PRACK itself then goes on to the challenge check below.
        invite.wire = new StringBuilder(SipMessage.addRel100(invite.wire.toString()));
        invite.rawText = new StringBuilder(SipMessage.addRel100(invite.rawText.toString()));
      }
    }
    // A request whose last earlier send was challenged with 401/407 gets an authorization header.
    String challengeCode = null;
    // Finds the latest earlier send of the same method, then looks from the newest entry back
    // toward it for a 401 or 407. The first one found picks the header name. A method never sent
    // before gets no header.
    for (int backwardIndex = dialogCorrelations.size() - 1; backwardIndex >= 0; backwardIndex--) {
      if (requestType.equalsIgnoreCase(
          requestTextOf((ScenarioEntry) dialogCorrelations.get(backwardIndex), MessageDirection.OUT))) {
        for (int forwardIndex = dialogCorrelations.size() - 1; forwardIndex > backwardIndex; forwardIndex--) {
          String status = statusOf((ScenarioEntry) dialogCorrelations.get(forwardIndex));
          if ("401".equals(status) || "407".equals(status)) {
            challengeCode = status;
            break;
          }
        }
        break;
      }
    }
    if (challengeCode != null) {
      String authHeaderName = "407".equals(challengeCode) ? "Proxy-Authorization" : "Authorization";
      // A header of that name already in the message is kept; the search needs a CRLF before the
      // name, so only a header at a line start counts.
      if (!msg.contains("\r\n" + authHeaderName + ":")) {
        msg = insertBeforeHeaders(msg, authHeaderName + ": [authentication "
            + "username=[authUsername]; password=[authPassword];]");
      }
    }
    return msg;
  }

  // A CSeq placeholder with an optional offset: group 1 is the sign, group 2 the offset
  private static final Pattern CSEQ_PATTERN = Pattern.compile(
      "CSeq: \\[cseq(?:([+-])(\\d+))?\\]");

  /** Adds the challenge header to a 401 or 407 response, and Require: 100rel with RSeq to a
   * 180 or 183 once an incoming PRACK was seen before any sent final response. */
  static String applyChallenge(String msg, String status, List dialogCorrelations) {
    // Both challenges are inserted verbatim with fixed nonce and opaque values, so every 401 or
    // 407 built here carries the same challenge apart from its address placeholders.
    if ("401".equals(status)) {
      return insertBeforeHeaders(msg, "WWW-Authenticate: Digest realm=\"[local_ip]:"
          + "[local_port]\", domain=\"sip:[local_ip]\", nonce=\"b57aa7088ae5cac88d298d66f2c809cd\""
          + ", opaque=\"185a87188c63a2c7f69105023454e0b2\", algorithm=MD5");
    }
    if ("407".equals(status)) {
      return insertBeforeHeaders(msg, "Proxy-Authenticate: Digest realm=\"[local_ip]:"
          + "[local_port]\", domain=\"sip:[local_ip]\", nonce=\"b57aa7088ae5cac88d298d66f2c809cd\""
          + ", opaque=\"185a87188c63a2c7f69105023454e0b2\", algorithm=MD5");
    }
    // Scans the entries after this response in order. An incoming PRACK found before any sent
    // response whose three-character status starts with '2' or higher turns on reliability. Sent
    // 1xx responses in between are passed over. A null list leaves the message unchanged.
    if (("180".equals(status) || "183".equals(status)) && dialogCorrelations != null) {
      boolean reliable = false;
      for (ScenarioEntry entry : (List<ScenarioEntry>) dialogCorrelations) {
        if ("PRACK".equalsIgnoreCase(requestTextOf(entry, MessageDirection.IN))) {
          reliable = true;
          break;
        }
        if (entry.direction == MessageDirection.OUT && entry.kind == ScenarioEntryKind.RESPONSE
            && entry instanceof SipMessage) {
          String previous = ((SipMessage) entry).getDescription();
          if (previous != null && previous.length() == 3 && previous.charAt(0) >= '2') {
            reliable = false;
            break; // A final response ended the transaction before any PRACK
          }
        }
      }
      if (reliable) {
        return insertBeforeHeaders(msg, "Require: 100rel\r\nRSeq: 1");
      }
    }
    return msg;
  }

  /** Returns the last outgoing INVITE request in the list, or null. */
  private static SipMessage findInviteRequest(List dialogCorrelations) {
    // Scans from the end, so the most recent sent INVITE wins when the list holds several.
    for (int forwardIndex = dialogCorrelations.size() - 1; forwardIndex >= 0; forwardIndex--) {
      if ("INVITE".equalsIgnoreCase(
          requestTextOf((ScenarioEntry) dialogCorrelations.get(forwardIndex), MessageDirection.OUT))) {
        return (SipMessage) dialogCorrelations.get(forwardIndex);
      }
    }
    return null;
  }

  /**
   * Null comes from an INVITE with neither a numbered branch nor [branch]; the message is then
   * left as is.
   */
  private static String replaceBranch(String msg, String branchValue) {
    if (branchValue == null) {
      return msg;
    }
    return BRANCH_PARAM.matcher(msg).replaceFirst(Matcher.quoteReplacement("branch=" + branchValue));
  }

  /** Returns the INVITE's numbered branch; if it still carries [branch], gives it one numbered
   * above every numbered branch in the history. */
  private static String ensureUniqueBranch(SipMessage invite, List fullHistory) {
    // An INVITE that already has a numbered branch returns it unchanged, so a CANCEL and an ACK
    // for the same INVITE get the same value.
    Matcher matchingInviteBranch = BRANCH_VALUE_PATTERN.matcher(invite.wire.toString());
    if (matchingInviteBranch.find()) {
      return matchingInviteBranch.group(1);
    }
    if (!BRANCH_PARAM.matcher(invite.wire.toString()).find()) {
      return null;
    }
    // Takes one more than the highest numbered branch in any SipMessage of the history; for
    // example, with inv1 and inv3 present, it becomes 4. With none present it stays 1. Writing the
    // value into the INVITE lets later calls take the first path.
    int branchNumber = 1;
    for (ScenarioEntry history : (List<ScenarioEntry>) fullHistory) {
      if (history instanceof SipMessage) {
        Matcher otherBranch = BRANCH_VALUE_PATTERN.matcher(((SipMessage) history).wire.toString());
        while (otherBranch.find()) {
          branchNumber = Math.max(branchNumber, Integer.parseInt(otherBranch.group(2)) + 1);
        }
      }
    }
    String branch = "z9hG4bK[run_tag].[call_number]inv" + branchNumber;
    invite.setBranch(branch);
    return branch;
  }
}
