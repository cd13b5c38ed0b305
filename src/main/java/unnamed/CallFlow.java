/*
 * Records the SIP messages and notes of one call in arrival order and renders them as plain text,
 * or as an HTML fragment with an SVG ladder diagram. Callers add entries through addMessage,
 * addRetransmission, addNote and setFinalStatus. Each entry is stamped with the current time, and
 * at most 200 are kept; after that only a counter grows. All state is guarded by the object's
 * lock. The renderers take a snapshot via getEntries, so they can run while entries are still
 * being added. The Call-ID comes from the first message that yields a non-empty one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The SIP messages of a single call, stored in the order they are sent or received, with per-message timestamps.
 */
public final class CallFlow {

    /**
     * Entries beyond this count are not kept, only counted.
     */
    private static final int MAX_ENTRIES = 200;

    /**
     * Messages and notes in the order they were added.
     */
    private final List entries = new ArrayList();
    /**
     * Number of entries addEntry dropped after the cap was reached.
     */
    private int overflowCount;

    private String callId;

    /**
     * Set at most once; later statuses are ignored.
     */
    private String finalStatus;
    private boolean completed;

    /**
     * Not synchronized as a whole. The message and its note are added under two separate lock
     * acquisitions, so another thread's entry can fall between them.
     */
    public final void addRetransmission(String message, String from, String to, int number, int total) {
        addMessage(MessageKind.RETRANSMITTED, from, to, message);
        addNote("Retransmission " + number + "" + total, from);
    }

    public final synchronized void addNote(String text, String host) {
        if (text != null) {
            addEntry(new CallFlowMessage(System.currentTimeMillis(), MessageKind.NOTE, host, host, text, text));
        }
    }

    /**
     * Null or empty messages are ignored. The first line runs up to the first '\n' (char 10) and
     * is trimmed, which also removes a trailing '\r' from CRLF.
     */
    public final void addMessage(MessageKind kind, String from, String to, String message) {
        if (message != null && !message.isEmpty()) {
            int newline = message.indexOf(10);
            String firstLine = (newline < 0 ? message : message.substring(0, newline)).trim();
            synchronized (this) {
                if (this.callId == null) {
                    String cid = SipHeaders.extractCallIdHost(message);
                    this.callId = (cid == null || cid.isEmpty()) ? null : cid.trim();
                }
                addEntry(new CallFlowMessage(System.currentTimeMillis(), kind, from, to, firstLine, message));
            }
        }
    }

    /**
     * The caller must hold the lock; every caller here is synchronized or inside a synchronized
     * block.
     */
    private void addEntry(CallFlowMessage entry) {
        if (this.entries.size() < MAX_ENTRIES) {
            this.entries.add(entry);
        } else {
            this.overflowCount++;
        }
    }

    /**
     * Only the first non-null status is kept, and it is also added as a note so it appears in the
     * flow. For example, "Busy" followed by "Done" keeps only "Busy".
     */
    public final synchronized void setFinalStatus(String status, String callFrom) {
        if (this.finalStatus == null && status != null) {
            this.finalStatus = status;
            addEntry(new CallFlowMessage(System.currentTimeMillis(), MessageKind.NOTE, callFrom, callFrom, status, status));
        }
    }

    /**
     * Returns true only to the first caller, so an action guarded by it runs once even with
     * several threads.
     */
    final synchronized boolean markCompleted() {
        if (this.completed) {
            return false;
        }
        this.completed = true;
        return true;
    }

    public final synchronized boolean isCompleted() {
        return this.completed;
    }

    public final synchronized String getFinalStatus() {
        return this.finalStatus;
    }

    public final synchronized String getCallId() {
        return this.callId;
    }

    /**
     * True if there are no SIP messages, only notes.
     */
    public final synchronized boolean hasOnlyNotes() {
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            if (((CallFlowMessage) it.next()).isMessage()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a copy, so callers can iterate it without the lock while new entries keep arriving.
     */
    public final synchronized List getEntries() {
        return new ArrayList(this.entries);
    }

    private synchronized int getOverflowCount() {
        return this.overflowCount;
    }

    /**
     * A one-liner for the text output: Call-ID, first message and status.
     */
    public final synchronized String summary() {
        // Notes are skipped. The first SIP message contributes either its whole first line or,
        // when the prefix test fails and a space follows position 0, the text before that space.
        CallFlowMessage connector;
        String first = "";
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            connector = (CallFlowMessage) it.next();
            if (connector.isMessage()) {
                int space = connector.firstLine.indexOf(32);
                if (connector.firstLine.startsWith("") || space <= 0) {
                    first = connector.firstLine;
                } else {
                    first = connector.firstLine.substring(0, space);
                }
                break;
            }
        }
        // Without a final status the label is "completed" or "active", depending on markCompleted
        // having been called.
        String result = this.finalStatus != null ? this.finalStatus : this.completed ? "completed" : "active";
        return (this.callId == null ? "(no Call-ID)" : this.callId) + "  " + first + "  " + result;
    }


    /**
     * The first lane is taken from the first entry with a usable endpoint: 'to' for received
     * messages, 'from' otherwise. Then every other non-null host is appended in order of first
     * appearance, without duplicates. Example: [RECEIVED A to B, SENT B to C] gives [B, A, C].
     */
    public static List collectParticipants(List entries) {
        List participants = new ArrayList();
        Iterator it = entries.iterator();
        while (true) {
            if (it.hasNext()) {
                CallFlowMessage m = (CallFlowMessage) it.next();
                String first = m.kind == MessageKind.RECEIVED ? m.to : m.from;
                if (first != null) {
                    participants.add(first);
                    break;
                }
            } else {
                break;
            }
        }
        Iterator it2 = entries.iterator();
        while (it2.hasNext()) {
            CallFlowMessage m2 = (CallFlowMessage) it2.next();
            String[] strArr = new String[]{m2.from, m2.to};
            int length = strArr.length;
            for (int i = 0; i < length; i++) {
                String host = strArr[i];
                if (host != null && !participants.contains(host)) {
                    participants.add(host);
                }
            }
        }
        return participants;
    }


    /**
     * Writes a header with the Call-ID and status, then one line per entry, then the overflow
     * count. With details, it also writes each SIP message in full, numbered from 1, with CRLF
     * turned into LF.
     */
    public final String toText(boolean details) {
        List entries = getEntries();
        StringBuilder sb = new StringBuilder();
        synchronized (this) {
            String status = this.finalStatus != null ? this.finalStatus : this.completed ? "completed" : "still active";
            String callId = this.callId == null ? "(none)" : this.callId;
            sb.append("Call-ID ").append(callId).append(": ").append(status).append('\n');
        }
        if (entries.isEmpty()) {
            sb.append("  (no messages)\n");
            return sb.toString();
        }
        // The list is known to be non-empty here. Offsets are measured from the first kept entry,
        // so one 1500 ms later passes 1.5 seconds to the formatter.
        long t0 = ((CallFlowMessage) entries.get(0)).timestamp;
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            CallFlowMessage cfm = (CallFlowMessage) it.next();
            String when = String.format(Locale.ROOT, "", new Object[]{Double.valueOf(((double) (cfm.timestamp - t0)) / 1000.0d)});
            if (cfm.kind == MessageKind.NOTE) {
                sb.append("  ").append(when).append("  ** ").append(cfm.firstLine).append('\n');
            } else {
                // Retransmissions get a double arrow and a trailing marker, so they stand apart
                // from first sends.
                sb.append("  ").append(when).append("  ").append(cfm.from).append(cfm.kind == MessageKind.RETRANSMITTED ? " ==> " : " --> ").append(cfm.to).append("  ").append(cfm.firstLine).append(cfm.kind == MessageKind.RETRANSMITTED ? "  (retransmission)" : "").append('\n');
            }
        }
        if (getOverflowCount() > 0) {
            sb.append("  ... ").append(getOverflowCount()).append(" more lines were not kept\n");
        }
        // Only SIP messages are numbered and dumped; notes appear only in the summary lines above.
        if (details) {
            int n = 0;
            Iterator it2 = entries.iterator();
            while (it2.hasNext()) {
                CallFlowMessage cfm2 = (CallFlowMessage) it2.next();
                if (cfm2.isMessage()) {
                    n++;
                    sb.append("\n--- ").append(n).append(". ").append(cfm2.kind == MessageKind.RECEIVED ? "received" : "sent").append("").append(String.format(Locale.ROOT, "", new Object[]{Double.valueOf(((double) (cfm2.timestamp - t0)) / 1000.0d)})).append("").append(cfm2.from).append(" -> ").append(cfm2.to).append(" ---\n").append(cfm2.text.replace("\r\n", "\n"));
                    // Ensures each dumped message ends in a newline, so the next "---" header
                    // starts its own line.
                    if (!cfm2.text.endsWith("\n")) {
                        sb.append('\n');
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Lanes sit 300 px apart from x=70, and rows sit 26 px apart from y=40. Width is 70 + max(1,
     * lanes-1)*300 + 70, so 3 lanes give 740. Height is 40 + rows*26 + 16, so 10 entries give 316.
     * Each arrow links to a details element whose id is shift plus the message number; shift keeps
     * ids distinct when several flows share one page.
     */
    public final String toHtml(String shift) {
        List entries = getEntries();
        StringBuilder sb = new StringBuilder(4096);
        if (entries.isEmpty()) {
            return "<p class=\"sub\">No messages.</p>\n";
        }
        List participants = collectParticipants(entries);
        int width = 70 + (Math.max(1, participants.size() - 1) * 300) + 70;
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            CallFlowMessage m = (CallFlowMessage) it.next();
            if (m.kind == MessageKind.NOTE) {
                // Widens the image for long notes at about 7.3 px per character. A 100-character
                // note needs 78 + 730 + 16 = 824.
                width = Math.max(width, 78 + ((int) Math.ceil(((double) m.firstLine.length()) * 7.3d)) + 16);
            }
        }
        int height = 40 + (entries.size() * 26) + 16;
        long t0 = ((CallFlowMessage) entries.get(0)).timestamp;
        sb.append("<div class=\"wrap\"><svg class=\"ladder\" xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width).append("\" height=\"").append(height).append("\" viewBox=\"0 0 ").append(width).append(' ').append(height).append("\" role=\"img\" aria-label=\"Call flow\">\n");
        for (int i = 0; i < participants.size(); i++) {
            int x = 70 + (i * 300);
            sb.append("<text x=\"").append(x).append("\" y=\"18\" text-anchor=\"middle\" class=\"end\">").append(escapeHtml((String) participants.get(i))).append("</text>");
            sb.append("<line x1=\"").append(x).append("").append(x).append("").append(height - 6).append("\" class=\"life\"/>\n");
        }
        // arrowCount and the later counter n count the same non-note entries in the same order, so
        // each arrow's link matches its details id.
        int arrowCount = 0;
        for (int i2 = 0; i2 < entries.size(); i2++) {
            CallFlowMessage m2 = (CallFlowMessage) entries.get(i2);
            int y = 40 + (i2 * 26);
            sb.append("<text x=\"4\" y=\"").append(y + 4).append("\" class=\"t\">").append(String.format(Locale.ROOT, "", new Object[]{Double.valueOf(((double) (m2.timestamp - t0)) / 1000.0d)})).append("</text>");
            if (m2.kind == MessageKind.NOTE) {
                sb.append("<text x=\"78\" y=\"").append(y + 4).append("\" class=\"note\">").append(escapeHtml(m2.firstLine)).append("</text>\n");
            } else {
                arrowCount++;
                // collectParticipants added every non-null from and to, so indexOf finds a lane
                // for them.
                int fx = 70 + (participants.indexOf(m2.from) * 300);
                int tx = 70 + (participants.indexOf(m2.to) * 300);
                // dir makes the line stop 6 px short of the target and turns the arrowhead toward
                // it, for both left-going and right-going arrows.
                int dir = tx >= fx ? 1 : -1;
                // A retransmission is styled before the error check, so a resent error response
                // gets the retransmission style.
                String cls = m2.kind == MessageKind.RETRANSMITTED ? "arrow re" : isErrorResponse(m2.firstLine) ? "arrow err" : "arrow";
                sb.append("<a href=\"#").append(shift).append(arrowCount).append("\"><g class=\"").append(cls).append("\"><line x1=\"").append(fx).append("").append(y).append("").append(tx - (dir * 6)).append("").append(y).append("\"/><path d=\"M").append(tx).append(' ').append(y).append("").append(-dir << 3).append("").append((fx + tx) / 2).append("").append(y - 5).append("\" text-anchor=\"middle\">").append(escapeHtml(truncateText(m2.firstLine))).append(m2.kind == MessageKind.RETRANSMITTED ? " (again)" : "").append("</text></g></a>\n");
            }
        }
        sb.append("</svg></div>\n");
        if (getOverflowCount() > 0) {
            sb.append("<p class=\"sub\">").append(getOverflowCount()).append(" more lines were not kept.</p>\n");
        }
        int n = 0;
        Iterator it2 = entries.iterator();
        while (it2.hasNext()) {
            CallFlowMessage m3 = (CallFlowMessage) it2.next();
            if (m3.isMessage()) {
                n++;
                // Same three-way kind test as the arrows, giving each collapsible block a label
                // that matches its arrow.
                String label = m3.kind == MessageKind.RECEIVED ? "received " : m3.kind == MessageKind.RETRANSMITTED ? "sent again " : "sent ";
                sb.append("<details id=\"").append(shift).append(n).append("\"><summary>").append(n).append(". ").append(label).append(escapeHtml(m3.firstLine)).append("</summary><pre>").append(escapeHtml(m3.text.replace("\r\n", "\n"))).append("</pre></details>\n");
            }
        }
        return sb.toString();
    }

    /**
     * Needs the prefix test to pass and at least 11 characters. Index 8 is the first digit of the
     * code in a status line such as "SIP/2.0 486 Busy Here", so 4xx, 5xx and 6xx count as errors
     * and "SIP/2.0 200 OK" does not.
     */
    public static boolean isErrorResponse(String firstLine) {
        if (firstLine != null && firstLine.startsWith("") && firstLine.length() >= 11) {
            char c = firstLine.charAt(8);
            if (c < '4' || c > '6') {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * line must not be null. Eight characters are removed from the start or the end, depending on
     * the prefix and suffix tests. The result is then capped: text over 44 characters keeps its
     * first 43 plus a suffix.
     */
    public static String truncateText(String line) {
        String text = line.startsWith("") ? line.substring(8) : line.endsWith("") ? line.substring(0, line.length() - 8) : line;
        if (text.length() > 44) {
            return text.substring(0, 43) + "";
        }
        return text;
    }

    /**
     * Null gives an empty string. Ampersand is handled first, so later replacements are not
     * re-escaped.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "").replace("<", "").replace(">", "").replace("\"", "&quot;");
    }

}
