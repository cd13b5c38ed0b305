/*
 * One immutable call-flow entry: the time it was added (from currentTimeMillis in CallFlow), its
 * kind, both endpoints, its first line and its full text.
 */
package unnamed;

public final class CallFlowMessage {

    public final long timestamp;
    public final MessageKind kind;
    public final String from;
    public final String to;
    public final String firstLine;

    /**
     * The message in full, headers and all.
     */
    public final String text;

    /**
     * Package-private, so only code in this package creates entries.
     */
    CallFlowMessage(long timestamp, MessageKind kind, String from, String to, String firstLine, String text) {
        this.timestamp = timestamp;
        this.kind = kind;
        this.from = from;
        this.to = to;
        this.firstLine = firstLine;
        this.text = text;
    }

    public final boolean isMessage() {
        return this.kind != MessageKind.NOTE;
    }
}
