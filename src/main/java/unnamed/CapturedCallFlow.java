/*
 * Groups SIP messages into per-Call-ID flows and derives facts about each. buildCallFlows works in
 * three passes: it routes kept messages into flows in first-seen order, filling times, flags and
 * participants; it scans each flow for its method list, challenges, transfers, dialog tags and a
 * summary taken from the final response; then it sorts flows by start time and counts overlaps.
 * startedBy and findMessages query a built flow by matching a number against each message's
 * requestUri and contact.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/// The messages sharing one Call-ID, plus everything worth knowing about the
/// flow as a whole.
public final class CapturedCallFlow {

    public final String callId;
    public final List<CapturedSipMessage> messages = new ArrayList<>();
    public long startTime;
    public long endTime;
    /// the first message is a response, or a request that already has a to-tag
    public boolean hasBody;
    public String firstLine;
    public String summary = "";
    public String methods = "";
    public boolean invited;
    /// 401 or 407 response seen
    public boolean challenged;
    /// more than one distinct to-tag among the 18x/2xx responses to the first INVITE
    public boolean mediaChanged;
    public boolean transferred; // REFER with Replaces, Replaces or Join header
    public boolean flagged;
    public final Set<String> participants = new LinkedHashSet<>();
    /// number of other call flows running during part of this one
    public int overlapCount;
    /**
     * True only when the first message naming number, in flow order, names it as requestUri; no
     * match gives false.
     */
    public boolean startedBy(String number) {
        var found = findMessages(
            number
        );
        return !found.isEmpty() && found.get(0).requestUri.equals(number);
    }

    /**
     * Returns matches in flow order; a message matching on both fields appears once, and no match
     * gives an empty list.
     */
    public List<CapturedSipMessage> findMessages(String number) {
        var result = new ArrayList<CapturedSipMessage>();
        for (var message : messages) {
            var onFrom = message.requestUri.equals(number);
            var onTo = message.contact.equals(number);
            if (onFrom || onTo) { result.add(message); }
        }
        return result;
    }

    private String firstMethod;

    /**
     * Private, so flows come only from buildCallFlows.
     */
    private CapturedCallFlow(String callId) {
        this.callId = callId;
    }

    /// Groups parsed messages into call flows. ACKs and messages whose two
    /// parties are the same are left out.
    static List<CapturedCallFlow> buildCallFlows(List<CapturedSipMessage> sipMessages) {
        var byCallId = new LinkedHashMap<String, CapturedCallFlow>();
        for (var message : sipMessages) {
            // Both filters apply before grouping, so a Call-ID whose messages are all skipped gets
            // no flow.
            if (message.isAck || message.requestUri.equals(
                message.contact
            )) { continue; }
            var flow = byCallId.get(
                message.callId
            );
            // The first kept message of a Call-ID fixes startTime and firstLine, and map insertion
            // order keeps flows in first-seen order.
            if (flow == null) {
                flow = new CapturedCallFlow(message.callId);
                byCallId.put(message.callId, flow);
                flow.startTime = message.receivedTime;
                flow.firstMethod = message.requestUri;
                flow.firstLine = message.getMethodOrStatus();
                flow.hasBody = !message.isRequest || !message.getToTag().isEmpty();
            }
            flow.messages.add(
                message
            );
            flow.flagged |= (message.isReliable);
            // endTime is the receivedTime of the last kept message in input order, so it is the
            // latest time only when the input is time-ordered.
            flow.endTime = message.receivedTime;
            // The set keeps each address once, in first-seen order.
            flow.participants.add(
                message.requestUri
            );
            flow.participants.add(
                message.contact
            );
        }
        for (var flow : new ArrayList<>(byCallId.values())) {
            var methodLine = new StringBuilder();
            // Each request method is appended once, in first-seen order and space-separated,
            // giving for example INVITE BYE.
            var reported = new LinkedHashSet<String>();
            CapturedSipMessage firstDialog = null;
            var dialogTags = new LinkedHashSet<String>();
            // -1 means no INVITE yet; the first INVITE's CSeq then selects which responses count
            // toward dialog tags.
            var dialogCseq = -1;
            for (var message : flow.messages) {
                if (message.isRequest) {
                    if (reported.add(message.method)) {
                        methodLine.append(
                            (methodLine.length() == 0) ? "" : " "
                        ).append(message.method);
                    }
                    if (firstDialog == null && !message.method.equals("ACK")) {
                        firstDialog = message;
                    }
                    if (message.method.equals("INVITE")) {
                        flow.invited = true;
                        if (dialogCseq < 0) {
                            dialogCseq = message.cseq;
                        }
                    }
                    if (message.method.equals("REFER")) {
                        // attended transfer: Refer-To carries a Replaces parameter
                        var referTo = message.getHeader(
                            "Refer-To", null
                        );
                        // Lowercasing with Locale.ROOT makes the match case-insensitive, so
                        // Replaces= also counts.
                        if (referTo != null && referTo.getValue().toLowerCase(Locale.ROOT).contains(
                            "replaces="
                        )) {
                            flow.transferred = true;
                        }
                    }
                }
                else {
                    if (message.statusCode == 401 || message.statusCode == 407) {
                        flow.challenged = true;
                    }
                }
                if (message.getHeader("Replaces", null) != null || message.getHeader("Join", null) != null) {
                    flow.transferred = true;
                }
                // Example: a 180 with to-tag a and a 200 with to-tag b for the first INVITE's CSeq
                // give two tags, so mediaChanged is set.
                if (!message.isRequest && message.cseq == dialogCseq && message.method.equals("INVITE") && message.statusCode >= 180 && message.statusCode < 300) {
                    var tag = message.getToTag();
                    if (!tag.isEmpty()) {
                        dialogTags.add(
                            tag
                        );
                    }
                }
            }
            flow.mediaChanged = (dialogTags.size() > 1);
            flow.methods = methodLine.toString();
            // A flow with no non-ACK request uses its first message's method or status as the
            // summary.
            if (firstDialog == null) {
                flow.summary = flow.messages.get(
                    0
                ).getMethodOrStatus();
                continue;
            }
            // first final response to the first non-ACK request
            var finalCode = 0;
            // finalCode stays 0 when no response of 200 or more matches the first request's CSeq
            // and method.
            for (var message : flow.messages) {
                if (!message.isRequest && message.statusCode >= 200 && message.cseq == firstDialog.cseq && message.method.equals(
                    firstDialog.method
                )) {
                    finalCode = message.statusCode;
                    break;
                }
            }
            // after a challenge the last final response to that method counts
            if (flow.challenged) {
                // Any later final response with that method overrides, whatever its CSeq; for
                // example an INVITE answered 407, then a re-sent INVITE answered 200, summarises
                // as INVITE -> 200.
                for (var message : flow.messages) {
                    if (!message.isRequest && message.statusCode >= 200 && message.method.equals(
                        firstDialog.method
                    )) {
                        finalCode = message.statusCode;
                    }
                }
            }
            // Gives for example INVITE -> 486 or REGISTER (no final response).
            flow.summary = firstDialog.method + (
                (finalCode > 0) ? ( " -> " + finalCode) : " (no final response)"
            );
        }
        var flows = new ArrayList<>(
            byCallId.values()
        );
        // List.sort is stable, so flows with equal start times keep first-seen order.
        flows.sort(
            (a, b) -> Long.compare(
                a.startTime, b.startTime
            )
        );
        // Each overlapping pair bumps both counts, and a flow starting exactly at another's
        // endTime counts; for example A 0-10, B 5-20 and C 12-30 give A 1, B 2, C 1.
        for (var i = 0; i < flows.size(); i++) {
            var flow = flows.get(
                i
            );
            for (var j = i + 1; j < flows.size(); j++) {
                var later = flows.get(
                    j
                );
                // sorted by start time: no later flow can overlap once one starts after this ends
                if (later.startTime > flow.endTime) { break; }
                flow.overlapCount++;
                later.overlapCount++;
            }
        }
        return flows;
    }
}
