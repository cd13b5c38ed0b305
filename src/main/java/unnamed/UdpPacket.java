/*
 * UDP datagram with ports and payload; the constructor copies the timestamp and addresses from a
 * decoded IpPacket, and PcapReader sets the rest.
 */
package unnamed;

/**
 * UDP packet representation
 */
public final class UdpPacket extends IpPacket {

    public int srcPort;

    public int destPort;

    public byte[] data;

    public UdpPacket(IpPacket transport) {
        super(transport.timestamp);
        this.srcAddress = transport.srcAddress;
        this.destAddress = transport.destAddress;
    }
}
