/*
 * Follows one call by reading raw SIP text and keeping its INVITE state: whether one was seen, its
 * first answer time, its final status code, and the first time an ACK-like request arrived. These
 * give setupDelay and isCallActive. onMessage sorts each message by its first line: requests set
 * flags, and final responses whose CSeq method is INVITE update the status. Each tracker also owns
 * its own RTP statistics, CallFlow and provisional-response tracker, and all state methods lock
 * the tracker.
 */
package unnamed;

/**
 * Per-call data accumulated over the lifetime of one call.
 */
public final class CallTracker {

    private boolean inviteSeen;

    /**
     * True once a 2xx response to the INVITE has been seen.
     */
    private boolean inviteAnswered;
    private long inviteTime;
    private long ackTime;

    private int finalStatusCode;

    private boolean done;

    public final RtpStatistics buffer = new RtpStatistics();
    public final CallFlow callFlow = new CallFlow();

    public final ProvisionalResponseTracker media = new ProvisionalResponseTracker();

    public final synchronized void onMessage(String sipMessage) {
        if (sipMessage != null && !sipMessage.isEmpty()) {
            int newline = sipMessage.indexOf(10);
            String firstLine = (newline < 0 ? sipMessage : sipMessage.substring(0, newline)).trim();
            // Lines that fail the first prefix test are treated as requests. An INVITE sets
            // inviteSeen, and a line passing the second test records ackTime only the first time.
            if (!firstLine.startsWith("")) {
                if (firstLine.startsWith("INVITE ")) {
                    this.inviteSeen = true;
                } else if (firstLine.startsWith("") && this.ackTime == 0) {
                    this.ackTime = System.currentTimeMillis();
                }
                return;
            }
            int code = parseStatusCode(firstLine);
            // Provisional responses (1xx) and unparsable codes (0) are ignored.
            if (code < 200) {
                return;
            }
            String cseqMethod = "";
            String[] lines = sipMessage.split("\r?\n");
            int length = lines.length;
            int i = 0;
            // Scans header lines up to the blank line that ends the headers, looking for CSeq by
            // case-insensitive name. The second token after splitting is taken, upper-cased, as
            // the method.
            while (true) {
                if (i < length) {
                    String line = lines[i];
                    if (line.isEmpty()) {
                        break;
                    }
                    int colon = line.indexOf(58);
                    if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("CSeq")) {
                        String[] parts = line.substring(colon + 1).trim().split("");
                        cseqMethod = parts.length > 1 ? parts[1].toUpperCase() : "";
                        break;
                    } else {
                        i++;
                    }
                } else {
                    break;
                }
            }
            if ("INVITE".equals(cseqMethod)) {
                // The first final response is recorded, and a later 2xx overrides it only if no
                // 2xx came before. So 487 then 200 keeps 200, while 200 then 487 also keeps 200.
                if (this.finalStatusCode == 0 || (!this.inviteAnswered && code < 300)) {
                    this.finalStatusCode = code;
                }
                // inviteTime marks only the first 2xx.
                if (code < 300 && !this.inviteAnswered) {
                    this.inviteAnswered = true;
                    this.inviteTime = System.currentTimeMillis();
                }
            }

        }
    }

    /**
     * Returns 0 when there is no second token or it is not an integer, which onMessage then
     * ignores as below 200.
     */
    private static int parseStatusCode(String firstLine) {
        String[] parts = firstLine.split("");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final synchronized boolean hasInvite() {
        return this.inviteSeen;
    }

    public final synchronized boolean isInviteAnswered() {
        return this.inviteAnswered;
    }

    public final synchronized int getFinalStatusCode() {
        return this.finalStatusCode;
    }

    /**
     * Returns -1 until a 2xx arrives. After that it gives milliseconds from the answer to the
     * first ACK, or to now if there is none, clamped at 0. For example, an answer at 10000 and an
     * ACK at 10250 give 250, and an ACK recorded before the answer gives 0.
     */
    public final synchronized long setupDelay(long now) {
        if (!this.inviteAnswered) {
            return -1;
        }
        long end = this.ackTime > 0 ? this.ackTime : now;
        return Math.max(0, end - this.inviteTime);
    }

    /**
     * A call is already under way when we have seen the INVITE or have received packets.
     */
    public final synchronized boolean isCallActive() {
        return this.inviteSeen || this.buffer.getPacketsReceived() > 0;
    }

    /**
     * Returns true only on the first call, so end-of-call work guarded by it runs once.
     */
    final synchronized boolean markDone() {
        if (this.done) {
            return false;
        }
        this.done = true;
        return true;
    }

}
