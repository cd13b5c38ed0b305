/*
 * Checks the SIP and SDP of the messages a run sends and receives (unless -noChecks switched
 * Settings.messageChecks off): the mandatory headers, Content-Length, the CSeq method, the To tag
 * of responses, the SDP lines (validate, also used by the scenario lint) and whether an SDP answer
 * keeps to the codecs of its offer. Each kind of problem is counted once per message, with the
 * Call-ID and the text of the first message that had it; snapshot gives them to the run window,
 * the reports and the diagnostics bundle. The token helpers serve ProvisionalResponseTracker.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SipSdpChecker {

    // Issue kinds by code, in the order they were first found
    private static final Map issues = new LinkedHashMap();
    private static long messageCount;
    private static long problemCount;

    public static boolean isEnabled() {
        return Settings.getInstance().messageChecks;
    }

    public static synchronized long getProblemCount() {
        return problemCount;
    }

    public static synchronized ValidationSummary snapshot() {
        // every kind found is listed, so no problem is counted without its kind; none with -noChecks
        return !isEnabled() ? null : new ValidationSummary(messageCount, problemCount, 0, new ArrayList(issues.values()));
    }

    public static synchronized void reset() {
        issues.clear();
        messageCount = 0;
        problemCount = 0;
    }

    /** Checks one message of a call; sent tells whether the call sent it or received it. */
    static void check(CallSession call, String message, boolean sent) {
        if (!isEnabled() || message == null || message.isEmpty()) {
            return;
        }
        List found = new ArrayList();
        int bodyStart = message.indexOf("\r\n\r\n");
        String head = bodyStart < 0 ? message : message.substring(0, bodyStart);
        String body = bodyStart < 0 ? "" : message.substring(bodyStart + 4);
        String firstLine = SipHeaders.firstLine(message);
        boolean response = CallSession.isResponse(message);
        String[] mandatory = response ? new String[] { "Via", "From", "To", "Call-ID", "CSeq" }
                : new String[] { "Via", "From", "To", "Call-ID", "CSeq", "Max-Forwards" };
        for (String name : mandatory) {
            if (SipHeaders.getHeaderValueTrimmed(head, name, compactForm(name)) == null) {
                found.add(new SipIssue("error", "missing-header", "The " + name + " header is missing", name, "RFC 3261 8.1.1"));
            }
        }
        String length = SipHeaders.getHeaderValueTrimmed(head, "Content-Length", "l");
        if (length != null && isDigits(length, 9) && Integer.parseInt(length) != body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length) {
            found.add(new SipIssue("error", "content-length", "Content-Length " + length + " does not match the body of "
                    + body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length + " bytes", "Content-Length", "RFC 3261 20.14"));
        }
        String cseq = SipHeaders.getHeaderValueTrimmed(head, "CSeq", "");
        if (!response && cseq != null && !cseqMethod(cseq).equals(requestMethod(firstLine))) {
            found.add(new SipIssue("error", "cseq-method", "The CSeq method " + cseqMethod(cseq) + " is not the request's "
                    + requestMethod(firstLine), "CSeq", "RFC 3261 8.1.1.5"));
        }
        String to = SipHeaders.getHeaderValueTrimmed(head, "To", "t");
        if (response && statusCode(firstLine) > 100 && to != null && !to.contains("tag=")) {
            found.add(new SipIssue("warning", "to-tag", "The To header of a response has no tag", "To", "RFC 3261 8.2.6.2"));
        }
        if (!body.isEmpty() && String.valueOf(SipHeaders.getHeaderValueTrimmed(head, "Content-Type", "c")).toLowerCase(Locale.ROOT).contains("application/sdp")) {
            for (Object problem : validate(body)) {
                found.add(new SipIssue("error", "sdp", "SDP: " + problem, "Content-Type", "RFC 4566"));
            }
            MediaStreamState media = new MediaStreamState();
            for (MediaDescription description : parseMedia(body)) {
                media.codecs.addAll(description.formats);
            }
            MediaStreamState offer = cseq == null ? null : call.tracker.media.track(firstLine, cseq, media, sent);
            if (offer != null) {
                for (Object codec : media.codecs) {
                    if (!offer.codecs.contains(codec)) {
                        found.add(new SipIssue("warning", "sdp-answer", "The SDP answer has payload type " + codec
                                + ", which its offer did not have", "m=", "RFC 3264 6.1"));
                    }
                }
            }
        }
        synchronized (SipSdpChecker.class) {
            messageCount++;
            for (Object issue : found) {
                SipIssue kind = (SipIssue) issues.get(((SipIssue) issue).code + ((SipIssue) issue).location);
                if (kind == null) {
                    kind = (SipIssue) issue;
                    kind.firstCallId = call.callId;
                    kind.firstMessage = message;
                    issues.put(kind.code + kind.location, kind);
                }
                kind.count++;
                problemCount++;
            }
        }
    }

    private static String compactForm(String name) {
        switch (name) {
            case "Via": return "v";
            case "From": return "f";
            case "To": return "t";
            case "Call-ID": return "i";
            default: return "";
        }
    }

    /** The problems of an SDP body: the lines it must have, in their form. */
    public static List<String> validate(String sdp) {
        List<String> problems = new ArrayList<>();
        String[] lines = sdp.split("\r?\n");
        if (lines.length == 0 || !lines[0].equals("v=0")) {
            problems.add("the first line is not v=0");
        }
        boolean sessionConnection = false;
        for (String required : new String[] { "o=", "s=", "t=" }) {
            boolean present = false;
            for (String line : lines) {
                present |= line.startsWith(required);
            }
            if (!present) {
                problems.add("the " + required + " line is missing");
            }
        }
        for (String line : lines) {
            if (line.startsWith("m=")) {
                break;
            }
            sessionConnection |= line.startsWith("c=");
        }
        List<MediaDescription> media = parseMedia(sdp);
        for (MediaDescription description : media) {
            String[] words = splitWords(description.firstValueOr(""));
            if (words.length < 3 || !isDigits(words[0].split("/")[0], 5)) {
                problems.add("m=" + description.type + " has no valid port");
            }
            if (!sessionConnection && description.connectionAddress.isEmpty()) {
                problems.add("m=" + description.type + " has no c= line");
            }
            for (Map.Entry<String, String> attribute : description.attributes.entrySet()) {
                if (attribute.getKey().startsWith("rtpmap:") && !description.formats.contains(attribute.getKey().substring(7))) {
                    problems.add("a=" + attribute.getKey() + " names a payload type that m=" + description.type + " does not list");
                }
            }
        }
        return problems;
    }

    // The media sections of an SDP body: type, port and protocol (in values), formats, c= and a= lines
    private static List<MediaDescription> parseMedia(String sdp) {
        List<MediaDescription> media = new ArrayList<>();
        MediaDescription current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new MediaDescription();
                String[] words = splitWords(line.substring(2));
                current.type = words.length > 0 ? words[0] : "";
                current.transportProtocol = words.length > 2 ? words[2] : "";
                for (int i = 3; i < words.length; i++) {
                    current.formats.add(words[i]);
                }
                current.values.add(line.substring(2 + current.type.length()).trim());
                media.add(current);
            } else if (current != null && line.startsWith("c=")) {
                String[] words = splitWords(line.substring(2));
                current.connectionAddress = words.length > 2 ? words[2] : "";
            } else if (current != null && line.startsWith("a=")) {
                String[] parts = line.substring(2).split(" ", 2);
                current.attributes.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return media;
    }

    public static String[] splitWords(String text) {
        String trimmed = text == null ? "" : text.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    /** The method of a CSeq value such as "1 INVITE". */
    public static String cseqMethod(String cseq) {
        String[] words = splitWords(cseq);
        return words.length > 1 ? words[1].toUpperCase(Locale.ROOT) : "";
    }

    /** The method of a request line. */
    public static String requestMethod(String startLine) {
        String[] words = splitWords(startLine);
        return words.length > 0 ? words[0].toUpperCase(Locale.ROOT) : "";
    }

    /** The status code of a response line, 0 when it has none. */
    public static int statusCode(String startLine) {
        String[] words = splitWords(startLine);
        return words.length > 1 && isDigits(words[1], 3) ? Integer.parseInt(words[1]) : 0;
    }

    /** True for 1 to maxLength decimal digits. */
    public static boolean isDigits(String text, int maxLength) {
        if (text == null || text.isEmpty() || text.length() > maxLength) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
