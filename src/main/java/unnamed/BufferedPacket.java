package unnamed;

/** An RTP payload waiting to be reordered. The sequence number is anchored onto a growing 64-bit value. */
final class BufferedPacket {
    long sequenceNumber;
    byte[] payload;
}
