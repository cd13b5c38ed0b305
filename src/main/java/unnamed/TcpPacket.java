/*
 * TCP segment with ports and payload; the constructor copies the timestamp and addresses from a
 * decoded IpPacket, and PcapReader sets the rest.
 */
package unnamed;

/**
 * TCP packet representation
 */
public final class TcpPacket extends IpPacket {

    public int srcPort;

    public int destPort;

    public byte[] data;

    public TcpPacket(IpPacket transport) {
        super(transport.timestamp);
        this.srcAddress = transport.srcAddress;
        this.destAddress = transport.destAddress;
    }
}
