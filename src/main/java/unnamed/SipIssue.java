package unnamed;

/**
 * One problem found in a message.
 */
public final class SipIssue {
    public final String severity;
    public final String code;
    public final String message;
    /** Header, attribute or token the problem refers to. */
    public final String location;
    public final String section;
    public long count;
    /** The Call-ID and the text of the first message that had the problem. */
    public String firstCallId, firstMessage;

    SipIssue(String severity, String code, String message, String location, String section) {
        this.severity = severity;
        this.code = code;
        this.message = message;
        this.location = location;
        this.section = section;
    }

    /** One-line description of the issue. */
    public final String describe() {
        return severity + " " + code + ": " + message;
    }
}
