/*
 * Holds one captured packet; the byte array is stored as given, not copied, so later changes to it
 * stay visible.
 */
package unnamed;

/// A captured packet: payload bytes with the link type they were captured with.
public final class CapturedPacket {

    /// Timestamp in nanoseconds.
    public final long timestampNanos;
    public final int linkType;
    public final byte[] data;

    public CapturedPacket(
        long timestampNanos, int linkType, byte[] data
    ) {
        this.timestampNanos = timestampNanos;
        this.linkType = linkType;
        this.data = data;
    }
}
