/*
 * Packet carrying the IPv4 source and destination addresses and the capture time; PcapReader fills
 * the addresses after construction.
 */
package unnamed;

import java.net.InetAddress;

/**
 * IP packet representation
 */
public class IpPacket extends Packet {
    public InetAddress srcAddress;

    public InetAddress destAddress;

    /**
     * Time stamp when this packet was received
     * Unix time in millis (UTC)
     */
    public long timestamp;

    public IpPacket(long timestamp) {
        this.timestamp = timestamp;
    }
}
