/*
 * Holds the timestamp and captured length that nextPacket decodes from one 16-byte record header
 * before it reads the frame.
 */
package unnamed;

/**
 * pcap_pkthdr structure
 */
final class PcapRecordHeader {
    /**
     * Time stamp when this packet was received
     * Unix time in millis (UTC)
     */
    public long timestamp;

    /**
     * Actual captured length of the frame
     */
    public long capturedLength;

    private PcapReader reader;

    PcapRecordHeader(PcapReader owner) {
        this.reader = owner;
    }
}
