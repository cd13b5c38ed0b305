/*
 * Plain mutable holder for one packet's time, both endpoints, IP version, protocol, payload and
 * TCP fields; nothing is validated.
 */
package unnamed;

public final class PacketInfo {

    public long timestamp;
    public String srcHost;
    public String srcAddress;
    public int srcPort;
    public String dstHost;
    public String dstAddress;
    public int dstPort;
    public int ipVersion;
    public int protocol;
    public byte[] payload;
    public boolean truncated;
    public long sequence;
    public int flags;
}
