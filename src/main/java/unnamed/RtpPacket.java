/*
 * Mutable holder for one RTP packet's header fields and payload, filled by parse and read by
 * serialize.
 */
package unnamed;

public final class RtpPacket {
    public boolean marker;
    public int payloadType, sequenceNumber, version;
    public long timestamp, ssrc;
    public byte[] data;
    public int csrcCount;
    public boolean hasPadding, hasExtension;
    long[] csrcs;
}
