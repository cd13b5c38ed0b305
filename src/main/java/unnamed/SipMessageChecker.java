/*
 * Checks a list of scenario entries for SIP mistakes and returns LintIssue records, each tied to
 * the entry's position in the list. lintList walks the entries in order and carries dialog state
 * from one entry to the next: the Call-ID seen so far, whether a tagged response has set up a
 * dialog, whether the last request's To had a tag, and the last outgoing request method. A
 * NEW_DIALOG entry clears all four. Dial-digit commands contribute their own warnings and other
 * non-SIP entries are skipped. Values holding [ or $ are left out of checks that need a literal
 * value.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SipMessageChecker {

    /**
     * Checks the registry's entry list, after clearing the registry's cached entry array.
     */
    public static List lintCurrent() {
        EntryRegistry.entryArray = null;
        return lintList(EntryRegistry.entries);
    }

    /** Checks the entries read one by one from the registry. */
    public static List lintAll() {
        final List entries;

        entries = new ArrayList<ScenarioEntry>();

        // Reads each entry through getEntry and asks countEntries again on every pass, instead of
        // reading the entries list directly.
        for (int i = 0; i < EntryRegistry.countEntries(); i++) {
            entries.add(EntryRegistry.getEntry(i));
        }

        return lintList(entries);
    }

    private static List lintList(final List entries) {
        final List issues;

        issues = new ArrayList();

        String dialogCallId = null;
        boolean establishedDialog = false;
        Boolean lastRequestToHadTag = null;
        String lastRequestMethod = null;

        // Null entries are skipped but still use up an index, so issue indices always match
        // positions in the given list.
        for (int i = 0; i < entries.size(); i++) {
            final ScenarioEntry entry;

            if ((entry = (ScenarioEntry)entries.get(i)) == null) {
                continue;
            }

            if (entry.kind == ScenarioEntryKind.NEW_DIALOG) {
                dialogCallId = null;
                establishedDialog = false;
                lastRequestToHadTag = null;
                lastRequestMethod = null;
                continue;
            }

            if (entry instanceof DialDigitsCommand) {
                final List warnings;

                warnings = ((DialDigitsCommand)entry).getWarnings();

                for (Iterator it = warnings.iterator(); it.hasNext();) {
                    final String warning = (String)it.next();

                    addIssue(issues, i, "cmd_DialDigits", warning);
                }
                continue;
            }

            if (!(entry instanceof SipMessage)) {
                continue;
            }

            final SipMessage sip;
            final String text;
            final String[] lines;

            sip = (SipMessage)entry;
            // The \r?\n split accepts both line endings, and the -1 limit keeps trailing empty
            // lines.
            lines = (text = sip.wire.toString()).split("\\r?\\n", -1);

            // The ;retrans issue is raised once when the message can never be resent. For a
            // response it is also raised when a CSeq line names a method other than INVITE; for
            // example, CSeq: 2 BYE is reported as a response to BYE. The scan stops at the first
            // such CSeq line.
            if (sip.retransmit) {
                final boolean isInbound;
                isInbound = sip.direction == MessageDirection.IN;

                if (!sip.canRetransmit()) {
                    addIssue(issues, i, ";retrans", (isInbound ? "the other side never sends " : "RFC 3261 never sends ") + sip.getDescription() + " again by itself: ;retrans has no effect (only a request other than ACK, or a final response to an INVITE)");
                } else if (sip.kind == ScenarioEntryKind.RESPONSE) {
                    for (final String headerLine : lines) {
                        final java.util.regex.Matcher cseqMatcher;
                        if ((cseqMatcher = CSEQ_PATTERN.matcher(headerLine)).find() && !cseqMatcher.group(2).equalsIgnoreCase("INVITE")) {
                            addIssue(issues, i, ";retrans", "a response to " + cseqMatcher.group(2) + " is not sent again by itself (only a final response to an INVITE): ;retrans has no effect");
                            break;
                        }
                    }
                }
            }

            // A first line that is neither a SIP/2.0 status line nor METHOD URI SIP/2.0 skips the
            // header checks and only updates dialog state. statusCode still reads a bare code such
            // as 200 OK here.
            if (lines.length == 0 || !(lines[0].startsWith("SIP/2.0 ") || lines[0].matches("\\S+\\s+.+\\s+SIP/2\\.0"))) {
                // For a request with no status code, the expected To tag simply copies whether a
                // dialog is already set up.
                if (entry.kind == ScenarioEntryKind.REQUEST && statusCode(lines) == null) {
                    lastRequestToHadTag = establishedDialog;
                }
                if (entry.direction == MessageDirection.OUT && statusCode(lines) == null && lines.length > 0) {
                    lastRequestMethod = methodOf(lines[0].trim());
                }
                if (isSuccessfulInvite(entry, lines, lastRequestMethod)) {
                    establishedDialog = true;
                }
                continue;
            }

            final String firstLine;

            firstLine = lines[0];

            final boolean hasStructuredHeader;
            hasStructuredHeader = hasStructuredHeader(lines);

            // An incoming message with no name: line after its first line gets no header checks.
            // Only a 2xx answering INVITE, SUBSCRIBE or REFER still marks the dialog as set up.
            if (entry.direction == MessageDirection.IN && !hasStructuredHeader) {
                if (isSuccessfulInvite(entry, lines, lastRequestMethod)) {
                    establishedDialog = true;
                }
                continue;
            }

            final Map headers;
            final String[] knownHeaders = { "via", "from", "to", "call-id", "cseq" };
            final String from;
            final String to;
            final String callId;
            final String cseq;

            headers = new LinkedHashMap();

            // Header names are lowercased and the first occurrence wins, so with two Via lines the
            // top one is kept.
            for (int lineIndex = 1; lineIndex < lines.length; lineIndex++) {
                final int separatorIndex;

                if ((separatorIndex = lines[lineIndex].indexOf(':')) > 0) {
                    final String name;
                    final String value;

                    name = lines[lineIndex].substring(0, separatorIndex).trim().toLowerCase(Locale.ROOT);
                    value = lines[lineIndex].substring(separatorIndex + 1).trim();

                    if (!headers.containsKey(name)) {
                        headers.put(name, value);
                    }
                }
                // A line such as [last_Via:] splits at its colon into the name [last_via. It is
                // therefore also stored under via itself, unless a real Via line came first, and
                // the header counts as present.
                final String loweredLine = lines[lineIndex].toLowerCase(Locale.ROOT);
                for (final String name : knownHeaders) {
                    if (loweredLine.contains("[last_" + name + ":]")) {
                        headers.putIfAbsent(name, lines[lineIndex]);
                    }
                }
            }

            // Missing header names come out as Via, From, To, Cseq and Call-ID.
            for (final String name : knownHeaders) {
                final String value;

                value = (String)headers.get(name);
                if (value == null || value.trim().isEmpty()) {
                    addIssue(issues, i, name, "Missing required " + ("call-id".equals(name) ? "Call-ID" : Character.toUpperCase(name.charAt(0)) + name.substring(1)) + " header");
                }
            }

            // The From tag is only checked when the value holds no placeholder.
            if ((from = (String)headers.get("from")) != null && isConcrete(from) && !hasTag(from)) {
                addIssue(issues, i, "from", "From header has no tag parameter");
            }

            final boolean isRequest;
            isRequest = entry.direction == MessageDirection.OUT && !firstLine.startsWith("SIP/2.0 ");
            // Only outgoing requests need Max-Forwards; incoming requests are not checked for it.
            if (isRequest && !headers.containsKey("max-forwards")) {
                addIssue(issues, i, "max-forwards", "Missing Max-Forwards header (a request needs one, RFC 3261 8.1.1.6)");
            }

            // SDP check on an outgoing message: the body is the text after the first blank line,
            // taken only when it starts with v= and no concrete Content-Type other than
            // application/sdp is declared.
            if (entry.direction == MessageDirection.OUT) {
                final String contentType;
                final String body;

                contentType = (String)headers.get("content-type");

                {
                    final java.util.regex.Matcher bodyMatcher;
                    String afterBlankLine;
                    // Example: an outgoing INVITE with Content-Type: [content_type] and a body
                    // starting v=0 is checked. With Content-Type: text/plain the SDP check is
                    // skipped.
                    body = !(bodyMatcher = EXPRESSION_BODY_SEPARATOR.matcher(text)).find() ? null
                            : !(afterBlankLine = text.substring(bodyMatcher.end())).startsWith("v=") ? null
                            : contentType != null && isConcrete(contentType) && !contentType.toLowerCase(Locale.ROOT).startsWith("application/sdp") ? null
                            : afterBlankLine;
                }

                if (body != null) {
                    // Line endings become \r\n and placeholders get sample values before the check.
                    final String sdp = body.replace("\r\n", "\n").replace("\n", "\r\n")
                            .replace("[IP_ver]", "IP4");
                    // Bracketed address tokens become an RFC 5737 documentation address, port
                    // tokens 6000, and any other bracketed token 1.
                    final String normalised = Pattern.compile("\\[[^\\]\\r\\n]*ip[^\\]\\r\\n]*\\]", Pattern.CASE_INSENSITIVE).matcher(sdp).replaceAll("192.0.2.1");
                    // The ip pass runs before the port pass. That is why [IP_ver] must be swapped
                    // first, since it contains ip and would otherwise become the address. It also
                    // means a token naming both ip and port becomes the address. Only the cleaned
                    // text goes to SipSdpChecker.validate.
                    for (final Iterator sdpProblems = SipSdpChecker.validate(Pattern.compile("\\[[^\\]\\r\\n]*port[^\\]\\r\\n]*\\]", Pattern.CASE_INSENSITIVE).matcher(normalised).replaceAll("6000").replaceAll("\\[[^\\]\\r\\n]*\\]", "1")).iterator(); sdpProblems.hasNext();) {
                        addIssue(issues, i, "content-type", "SDP: " + (String)sdpProblems.next());
                    }
                }
            }
            to = (String)headers.get("to");
            final boolean isResponse = firstLine.startsWith("SIP/2.0 ");
            // Characters 8 to 10 hold the status code: SIP/2.0 180 Ringing gives 180. A first line
            // shorter than 11 characters gives an empty code.
            final String responseCode = isResponse && firstLine.length() >= 11 ? firstLine.substring(8, 11) : "";
            final boolean hasLastTo = to != null && to.toLowerCase(Locale.ROOT).contains("[last_to:]");
            // A response that copies To with [last_To:] passes when the last request seen had a
            // tagged To, because the copied value then carries that tag.
            final boolean mirroredToTag = hasLastTo && Boolean.TRUE.equals(lastRequestToHadTag);
            if (isResponse && !"100".equals(responseCode) && to != null && !hasTag(to) && !mirroredToTag) {
                addIssue(issues, i, "to", "Response To header has no tag parameter (100 Trying is exempt)");
            }
            // Once a dialog is set up, a concrete To in a request must carry a tag.
            if (!isResponse && establishedDialog && to != null && isConcrete(to) && !hasTag(to)) {
                addIssue(issues, i, "to", "In-dialog request To header has no tag parameter");
            }
            if ((cseq = (String)headers.get("cseq")) != null && isConcrete(cseq)) {
                final java.util.regex.Matcher matcher;

                // Prefixing CSeq: lets the bare header value reuse CSEQ_PATTERN.
                if (!(matcher = CSEQ_PATTERN.matcher("CSeq: " + cseq)).find()) {
                    addIssue(issues, i, "cseq", "CSeq must contain a numeric sequence and method");
                } else {
                    try {
                        // 0x80000000 is 2^31. More digits than a long can hold, such as a 20-digit
                        // number, throw NumberFormatException and get their own message.
                        if (Long.parseLong(matcher.group(1)) >= 0x80000000L) {
                            addIssue(issues, i, "cseq", "CSeq sequence number must be less than 2^31");
                        }
                    } catch (final NumberFormatException e) {
                        addIssue(issues, i, "cseq", "CSeq sequence number is too large");
                    }
                    final String method = methodOf(firstLine);
                    // Applies only to requests. For example, INVITE sip:b@x SIP/2.0 with CSeq: 1
                    // ACK is reported.
                    if (!isResponse && isConcrete(method) && isConcrete(matcher.group(2)) && !method.equals(matcher.group(2))) {
                        addIssue(issues, i, "cseq", "CSeq method " + matcher.group(2) + " does not match request method " + method);
                    }
                }
            }
            if ((callId = (String)headers.get("call-id")) != null && !callId.trim().isEmpty()) {
                final String trimmedCallId;
                final boolean forwardReference;
                // A Call-ID taken from [last_Call-ID:] or from a [$ variable is neither compared
                // nor recorded.
                forwardReference = (trimmedCallId = callId.trim()).toLowerCase(Locale.ROOT).contains("[last_call-id:]") || trimmedCallId.contains("[$");
                boolean setupRequest = false;
                if (!forwardReference && entry.direction == MessageDirection.OUT && !firstLine.startsWith("SIP/2.0 ") && to != null) {
                    final String method;
                    final String toText;

                    method = methodOf(firstLine);
                    toText = to.toLowerCase(Locale.ROOT);
                    // An outgoing request of one of these methods counts as a setup request when
                    // its To holds no tag text and no placeholder. It then starts a new reference
                    // Call-ID instead of being compared with the earlier one.
                    setupRequest = ("INVITE".equals(method) || "SUBSCRIBE".equals(method) || "REFER".equals(method) || "REGISTER".equals(method) || "OPTIONS".equals(method) || "MESSAGE".equals(method) || "PUBLISH".equals(method)) && !toText.contains("tag") && !toText.contains("[last_") && !toText.contains("[$");
                }
                if (!setupRequest && !forwardReference) {
                    // The first concrete Call-ID after a reset becomes the reference that later
                    // messages must match.
                    if (dialogCallId == null) {
                        dialogCallId = trimmedCallId;
                    } else if (!dialogCallId.equals(trimmedCallId)) {
                        addIssue(issues, i, "call-id", "Call-ID differs from an earlier SIP message in this dialog");
                    }
                } else if (setupRequest) {
                    // A request that sets up a new dialog starts a new Call-ID.
                    dialogCallId = trimmedCallId;
                }
            }
            // Any tagged 1xx or 2xx response other than 100, in either direction, marks a dialog
            // as set up.
            if (isResponse && !"100".equals(responseCode) && responseCode.matches("[12]\\d\\d") && to != null && hasTag(to)) {
                establishedDialog = true;
            }
            if (!isResponse && entry.direction == MessageDirection.OUT) {
                lastRequestMethod = methodOf(lines[0]);
            }
            if (!isResponse) {
                // Null when To is absent or copied with [last_To:]. A later mirrored response is
                // then not exempted, since only TRUE exempts it.
                lastRequestToHadTag = to != null && !to.toLowerCase(Locale.ROOT).contains("[last_to:]") ? hasTag(to) : null;
            }
        }

        return issues;
    }

    private static void addIssue(final List issues, final int entryIndex, final String key, final String message) {
        issues.add(new LintIssue(entryIndex, key, message));
    }

    /**
     * True when a tag parameter with a non-empty value starts the text or follows a semicolon, as
     * in <sip:a@x>;tag=1f. A tag= with nothing after it gives false.
     */
    private static boolean hasTag(final String value) {
        return Pattern.compile("(?:^|;)\\s*tag\\s*=\\s*[^;\\s]+", Pattern.CASE_INSENSITIVE).matcher(value).find();
    }

    private static boolean hasStructuredHeader(final String[] lines) {
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].indexOf(':') > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a 2xx only on an incoming message, and only when the last outgoing request method
     * was INVITE, SUBSCRIBE or REFER.
     */
    private static boolean isSuccessfulInvite(final ScenarioEntry entry, final String[] responseLines, final String requestMethod) {
        final String statusCode;

        statusCode = statusCode(responseLines);
        return entry.direction == MessageDirection.IN && statusCode != null && statusCode.startsWith("2") && ("INVITE".equals(requestMethod) || "SUBSCRIBE".equals(requestMethod) || "REFER".equals(requestMethod));
    }

    /**
     * Reads the three-digit code from SIP/2.0 486 Busy or from a bare 486 Busy. A request line
     * gives null.
     */
    private static String statusCode(final String[] lines) {
        if (lines.length == 0) {
            return null;
        }

        final String line;

        line = lines[0].trim();
        final String candidate;
        candidate = line.startsWith("SIP/2.0 ") ? line.substring(8).trim() : line;
        return candidate.matches("\\d{3}(\\s.*)?") ? candidate.substring(0, 3) : null;
    }

    /**
     * Takes the text before the first space, so ACK sip:x SIP/2.0 gives ACK and a status line
     * gives SIP/2.0.
     */
    private static String methodOf(final String requestLine) {
        final int separatorIndex;

        return (separatorIndex = requestLine.indexOf(' ')) < 0 ? requestLine.trim() : requestLine.substring(0, separatorIndex).trim();
    }

    /**
     * False for null, for an empty string, and for any value containing [ or $.
     */
    private static boolean isConcrete(final String value) {
        return value != null && !value.isEmpty() && value.indexOf('[') < 0 && value.indexOf('$') < 0;
    }

    /**
     * Matches the first blank line, with either line ending.
     */
    private static final java.util.regex.Pattern EXPRESSION_BODY_SEPARATOR = java.util.regex.Pattern.compile("\\r?\\n\\r?\\n");

    private static final Pattern CSEQ_PATTERN;
    static {
        // Group 1 is the sequence number and group 2 the method. The pattern ignores case, so
        // cseq: also matches.
        CSEQ_PATTERN = Pattern.compile("^\\s*CSeq\\s*:\\s*(\\d+)\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
    }
}
