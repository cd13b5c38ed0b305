/*
 * Plain mutable holder for one packet's time, both endpoints, lengths, payload and bookkeeping
 * fields; nothing is validated.
 */
package unnamed;

public final class PacketInfo {

    public long timestamp;
    public String hostFrom;
    public String addressFrom;
    public int portFrom;
    public String hostTo;
    public String addressTo;
    public int portTo;
    public int pktlen;
    public int caplen;
    public byte[] payload;
    public boolean flagged;
    public long sequence;
    public int index;
}
