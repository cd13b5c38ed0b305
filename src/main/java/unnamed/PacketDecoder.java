/*
 * Turns captured link-layer frames into PacketInfo records. decode strips the link header
 * according to the link type, parses IPv4 or IPv6, and hands the transport bytes to decodeL4,
 * which fills in the UDP or TCP fields and the payload. Fragmented datagrams go through
 * addFragment, which keeps per-datagram FragmentBuffer state in fragments and returns the joined
 * bytes once the datagram is complete. Buffers evicted during its periodic cleanup are salvaged by
 * assemble into completed. The decoder keeps state between calls, so all fragments of one datagram
 * must reach the same instance, and the counters reassembled, flushed, dropped and etherTypeCounts
 * grow across calls.
 */
package unnamed;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Decodes link frames into IP/UDP/TCP records, reassembling IPv4/IPv6 fragments. */
public final class PacketDecoder {
    /**
     * Upper bound on reassembled bytes: reassembly completes only when the declared total fits,
     * and a buffer whose received bytes go past it is discarded.
     */
    private static final int MAX_REASSEMBLED_LENGTH = 65_599;

    private static final int IPv4 = 0x0800;
    private static final int IPv6 = 0x86dd;
    private static final int ARP = 0x0806;

    /**
     * Open reassembly buffers keyed by IP version, addresses and datagram id, plus protocol for
     * IPv4; an entry leaves when its datagram completes, overflows or is evicted.
     */
    final Map<String, FragmentBuffer> fragments = new HashMap<>();
    long reassembled;
    private long dropped;
    /**
     * Counts of non-IP EtherTypes seen on Ethernet frames, kept sorted by type value.
     */
    final Map<Integer, Long> etherTypeCounts = new TreeMap<>();

    /**
     * Buffers still waiting in fragments count as lost alongside those already dropped, so the
     * figure falls if a pending datagram later completes.
     */
    public final long lostCount() {
        return dropped + fragments.size();
    }

    /**
     * Copies only capture time, link and IP addresses and IP version, so the fragment buffer keeps
     * the first fragment's metadata apart from the PacketInfo that decoding goes on to fill with
     * ports and payload.
     */
    private static PacketInfo copyMeta(PacketInfo p) {
        PacketInfo m = new PacketInfo();
        m.timestamp = p.timestamp; m.srcAddress = p.srcAddress; m.dstAddress = p.dstAddress;
        m.ipVersion = p.ipVersion; m.srcHost = p.srcHost; m.dstHost = p.dstHost;
        return m;
    }

    private byte[] addFragment(String key, int offset, byte[] bytes, boolean more, PacketInfo meta, int protocol) {
        // Age is measured in capture time, not wall time; timestamps are in nanoseconds, so the
        // limit below is 60 seconds.
        long now = meta.timestamp;
        // Cleanup runs when the map holds more than 4000 buffers or a non-zero multiple of 256. It
        // removes buffers idle for over a minute, or every buffer it visits while the map stays
        // above 4000. Each removed buffer goes into completed if assemble can decode it, and is
        // otherwise counted as dropped.
        if (fragments.size() > 4000 || (fragments.size() > 0 && fragments.size() % 256 == 0)) {
            for (var it = fragments.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                if (now - entry.getValue().lastSeen > 60_000_000_000L || fragments.size() > 4000) {
                    PacketInfo whole = assemble(entry.getValue());
                    if (whole != null) { completed.add(whole); flushed++; } else dropped++;
                    it.remove();
                }
            }
        }
        FragmentBuffer buf = fragments.get(key);
        // lastSeen is set only here, so a buffer's age counts from the first fragment of its
        // datagram.
        if (buf == null) { buf = new FragmentBuffer(); buf.lastSeen = now; fragments.put(key, buf); }
        // Only the offset-zero fragment carries the transport header, so its metadata and protocol
        // become the buffer's header; a buffer without it cannot be salvaged.
        if (offset == 0 && buf.header == null) { buf.header = copyMeta(meta); buf.protocol = protocol; }
        // A repeated offset keeps the first copy and does not add to receivedBytes.
        if (!buf.pieces.containsKey(offset)) { buf.pieces.put(offset, bytes); buf.receivedBytes += bytes.length; }
        // The fragment without the more flag fixes the datagram length, e.g. offset 1480 with 520
        // bytes gives 2000.
        if (!more) buf.totalLength = offset + bytes.length;
        // Joining is tried once the byte count reaches the declared total; overlapping pieces can
        // push the count there before every byte is covered, which the walk below checks.
        if (buf.totalLength >= 0 && buf.receivedBytes >= buf.totalLength && buf.totalLength <= MAX_REASSEMBLED_LENGTH) {
            byte[] whole = new byte[buf.totalLength];
            int pos = 0;
            for (var piece : buf.pieces.entrySet()) {
                // A piece starting past the filled position is a gap, and the buffer stays open
                // for later fragments.
                if (piece.getKey() > pos) return null;
                // An overlapping piece adds only its bytes beyond pos, and each copy is clipped at
                // totalLength. Example: pieces at 0 (1480 bytes) and 1480 (520 bytes) with a total
                // of 2000 copy 1480 and then 520 bytes, leaving pos at 2000.
                int skip = pos - piece.getKey();
                int copy = Math.min(piece.getValue().length - skip, whole.length - pos);
                if (copy > 0) { System.arraycopy(piece.getValue(), skip, whole, pos, copy); pos += copy; }
            }
            if (pos < buf.totalLength) return null;
            fragments.remove(key);
            reassembled++;
            return whole;
        }
        // A datagram that has received more than the cap without completing is abandoned and
        // counted as dropped.
        if (buf.receivedBytes > MAX_REASSEMBLED_LENGTH) { fragments.remove(key); dropped++; }
        return null;
    }

    /** Packets salvaged from buffers evicted during fragment cleanup. */
    final List<PacketInfo> completed = new ArrayList<>();
    /**
     * Number of evicted buffers that assemble turned into a record in completed.
     */
    long flushed;

    /** Salvages an evicted buffer: copies the contiguous pieces from offset zero and decodes them as a
        truncated packet. */
    static PacketInfo assemble(FragmentBuffer buf) {
        if (buf.header == null) return null;
        // The array is sized from the received bytes, but only the run of pieces that starts at
        // offset zero with no gap or overlap is copied; pos ends at the length of that run, and
        // decoding stops there.
        int cap = Math.min(buf.receivedBytes, MAX_REASSEMBLED_LENGTH);
        byte[] whole = new byte[cap];
        int pos = 0;
        for (var piece : buf.pieces.entrySet()) {
            // The first piece whose offset is not exactly pos ends the run.
            if (piece.getKey() != pos) break;
            int copy = Math.min(piece.getValue().length, whole.length - pos);
            System.arraycopy(piece.getValue(), 0, whole, pos, copy);
            pos += copy;
        }
        // A run too short for a UDP or TCP header yields null, which the eviction loop counts as
        // dropped.
        PacketInfo info = decodeL4(whole, 0, pos, buf.protocol, copyMeta(buf.header));
        if (info != null) info.truncated = true;
        return info;
    }

    /**
     * Produces lowercase hex pairs joined by colons, e.g. bytes 00 1a 2b 3c 4d 5e give
     * 00:1a:2b:3c:4d:5e; the caller must make sure six bytes exist from off.
     */
    private static String formatMac(byte[] data, int off) {
        var sb = new StringBuilder(17);
        for (int i = 0; i < 6; i++) {
            if (i > 0) sb.append(':');
            sb.append(Character.forDigit((data[off + i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(data[off + i] & 0xf, 16));
        }
        return sb.toString();
    }

    public final PacketInfo decode(CapturedPacket packet) {
        var data = packet.data;
        String srcMac = null, dstMac = null;
        int ip, type;
        switch (packet.linkType) {
            // These link types carry no link header, so the version nibble of the first byte
            // selects IPv4 or IPv6.
            case 101, 228, 229 -> {  //  IPv4/IPv6
                ip = 0;
                type = ipVersion(data, ip);
            }
            case 0 -> {  //  BSD loopback (4-byte AF header)
                if (data.length < 4) return null;
                ip = 4;
                type = ipVersion(data, ip);
            }
            // Ethernet: destination MAC at 0, source MAC at 6, EtherType at 12; the type is then
            // unwrapped through VLAN tags, a PPPoE session or MPLS to reach IP.
            case 1 -> {
                if (data.length < 14) return null;
                dstMac = formatMac(data, 0);
                srcMac = formatMac(data, 6);
                ip = 12;
                type = ((data[ip] & 0xff) << 8) | (data[ip + 1] & 0xff);
                ip += 2;
                // Each VLAN-style tag is 4 bytes with the inner EtherType in its last two, so
                // stacked tags are stripped one by one while bytes remain.
                while ((type == 0x8100 || type == 0x88a8 || type == 0x9100) && ip + 4 <= data.length) {
                    type = ((data[ip + 2] & 0xff) << 8) | (data[ip + 3] & 0xff);
                    ip += 4;
                }
                // A PPPoE session header needs version/type 0x11 and code 0. The PPP protocol at
                // bytes 6-7 maps to IPv4 or IPv6, and anything else becomes -1 so the frame is not
                // decoded.
                if (type == 0x8864) {
                    if (ip + 8 > data.length || data[ip] != 0x11 || data[ip + 1] != 0x00) return null;
                    int proto = ((data[ip + 6] & 0xff) << 8) | (data[ip + 7] & 0xff);
                    ip += 8;
                    type = switch (proto) {
                        case 0x0021 -> 0x0800;
                        case 0x0057 -> 0x86dd;
                        default -> -1;
                    };
                } else if (type == 0x8847 || type == 0x8848) {
                    // MPLS below IP: skip the label stack to the bottom-of-stack entry, then read the IP version nibble
                    int labels = 0;
                    // At most 16 labels are skipped; the low bit of each label's third byte marks
                    // the bottom of the stack.
                    while (ip + 4 <= data.length && labels < 16) {
                        boolean bottom = (data[ip + 2] & 1) != 0;
                        ip += 4; labels++;
                        if (bottom) break;
                    }
                    type = ipVersion(data, ip);
                }
                // In the tally below, the 0x600 floor leaves out values that are 802.3 length
                // fields rather than EtherTypes.
                boolean skip = type == IPv4 || type == IPv6;
                // tally EtherTypes other than IP and common link-control protocols
                if (!skip && type != ARP && type != 0x88cc && type != 0x8808 && type != 0x888e && type != 0x8863
                        && type >= 0x600)
                    etherTypeCounts.merge(type, 1L, Long::sum);
            }
            // Linux cooked capture: the protocol type sits at bytes 14-15 and IP starts at 16.
            case 113 -> {
                if (data.length < 16) return null;
                type = ((data[14] & 0xff) << 8) | (data[15] & 0xff);
                ip = 16;
            }
            // The 20-byte cooked header variant, which carries its protocol type in the first two
            // bytes.
            case 276 -> {
                if (data.length < 20) return null;
                type = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
                ip = 20;
            }
            default -> {
                return null;
            }
        }
        int ipOffset = ip;
        // A link header that uses up the whole frame leaves nothing to decode.
        if (ipOffset >= data.length) return null;
        var info = new PacketInfo();
        info.timestamp = packet.timestampNanos;
        info.srcAddress = srcMac;
        info.dstAddress = dstMac;
        if (type == IPv4) {
            // Requires the full 20-byte base header and a version nibble of 4, even when the link
            // layer already said IPv4.
            if (data.length < ipOffset + 20 || ((data[ipOffset] >> 4) & 0xf) != 4) return null;
            int ipHeaderLen = (data[ipOffset] & 0xf) * 4;
            int ipTotalLen = ((data[ipOffset + 2] & 0xff) << 8) | (data[ipOffset + 3] & 0xff);
            int fragField = ((data[ipOffset + 6] & 0xff) << 8) | (data[ipOffset + 7] & 0xff);
            // The 13-bit offset counts 8-byte units, e.g. a field of 0x20b9 gives offset 185*8 =
            // 1480 with the more-fragments flag set.
            int offset = (fragField & 0x1fff) * 8;
            boolean more = (fragField & 0x2000) != 0;
            int protocol = data[ipOffset + 9] & 0xff;
            if (ipHeaderLen < 20 || ipOffset + ipHeaderLen > data.length) return null;
            info.ipVersion = 4;
            info.srcHost = (data[ipOffset + 12] & 0xff) + "." + (data[ipOffset + 13] & 0xff) + "." + (data[ipOffset + 14] & 0xff) + "." + (data[ipOffset + 15] & 0xff);
            info.dstHost = (data[ipOffset + 16] & 0xff) + "." + (data[ipOffset + 17] & 0xff) + "." + (data[ipOffset + 18] & 0xff) + "." + (data[ipOffset + 19] & 0xff);
            // A total length smaller than the header, or one running past the frame, is ignored in
            // favour of the frame end. A valid one excludes trailing link padding, e.g. a 28-byte
            // packet in a 60-byte Ethernet frame ends 28 bytes after ipOffset.
            int end = ipTotalLen >= ipHeaderLen && ipOffset + ipTotalLen <= data.length ? ipOffset + ipTotalLen : data.length;
            // An unfragmented datagram skips reassembly.
            if (offset == 0 && !more) return decodeL4(data, ipOffset + ipHeaderLen, end, protocol, info);
            int id = ((data[ipOffset + 4] & 0xff) << 8) | (data[ipOffset + 5] & 0xff);
            // Fragments of one datagram share source, destination, identification and protocol;
            // later fragments carry no transport header, so the key cannot include ports.
            String key = "4|" + info.srcHost + "|" + info.dstHost + "|" + id + "|" + protocol;
            // The fragment payload is copied so the buffer holds its own bytes across calls.
            byte[] whole = addFragment(key, offset, Arrays.copyOfRange(data, ipOffset + ipHeaderLen, end), more, info, protocol);
            // Null means the datagram is still incomplete or has a gap; joined bytes start at the
            // transport header and are decoded with this fragment's addresses.
            return whole == null ? null : decodeL4(whole, 0, whole.length, protocol, info);
        } else if (type == IPv6) {
            return decodeIpv6(data, ipOffset, info);
        }
        return null;
    }

    /**
     * Maps the version nibble at ip to the matching EtherType value, or to 0 when the byte is
     * absent or the version is neither 4 nor 6.
     */
    private static int ipVersion(byte[] data, int ip) {
        if (ip >= data.length) return 0;
        int v = (data[ip] >> 4) & 0xf;
        return v == 4 ? 0x0800 : v == 6 ? 0x86dd : 0;
    }

    private PacketInfo decodeIpv6(byte[] data, int offset, PacketInfo info) {
        // Needs the full 40-byte fixed header.
        if (data.length < offset + 40 || ((data[offset] >> 4) & 0xf) != 6) return null;
        int payloadLen = ((data[offset + 4] & 0xff) << 8) | (data[offset + 5] & 0xff);
        int next = data[offset + 6] & 0xff;
        try {
            // A 16-byte array yields an IPv6 address whose text form becomes the host string; any
            // exception abandons the packet.
            info.srcHost = InetAddress.getByAddress(Arrays.copyOfRange(data, offset + 8, offset + 24)).getHostAddress();
            info.dstHost = InetAddress.getByAddress(Arrays.copyOfRange(data, offset + 24, offset + 40)).getHostAddress();
        } catch (Exception ignore) {
            return null;
        }
        info.ipVersion = 6;
        int p = offset + 40;
        // A payload length of 0, or one running past the frame, falls back to the frame end.
        int end = payloadLen > 0 && p + payloadLen <= data.length ? p + payloadLen : data.length;
        while (next == 0 || next == 43 || next == 60) {  // hop-by-hop, routing, destination options
            if (p + 8 > end) return null;
            // Extension header length is in 8-byte units not counting the first 8, e.g. a length
            // byte of 1 gives 16 bytes.
            int len = ((data[p + 1] & 0xff) << 3) + 8;
            next = data[p] & 0xff;
            p += len;
        }
        // Only a fragment header reached after the option headers is handled; its payload after
        // the 8 header bytes is buffered under a key of addresses and identification.
        if (next == 44) {  // fragment header
            if (p + 8 > end) return null;
            int nextHeader = data[p] & 0xff;
            int fragField = ((data[p + 2] & 0xff) << 8) | (data[p + 3] & 0xff);
            long id = PcapngReader.readInt(data, p + 4, false) & 0xffff_ffffL;
            // The 13-bit offset occupies the top bits, so clearing the low three gives the byte
            // offset directly, e.g. 0x00b9 gives 184 bytes with the more flag set.
            int offset6 = fragField & 0xfff8;
            boolean more = (fragField & 0x1) != 0;
            String key = "6|" + info.srcHost + "|" + info.dstHost + "|" + id;
            byte[] whole = addFragment(key, offset6, Arrays.copyOfRange(data, p + 8, end), more, info, nextHeader);
            return whole == null ? null : decodeL4(whole, 0, whole.length, nextHeader, info);
        }
        return decodeL4(data, p, end, next, info);
    }

    /**
     * length is the exclusive end of the transport bytes; only UDP (17) and TCP (6) are decoded,
     * and other protocols return null.
     */
    private static PacketInfo decodeL4(byte[] data, int start,/*exclusive*/ int length, int protocol, PacketInfo info) {
        if (protocol == 17) {
            if (start + 8 > length) return null;
            info.protocol = 17;
            info.srcPort = ((data[start] & 0xff) << 8) | (data[start + 1] & 0xff);
            info.dstPort = ((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff);
            int udpLen = ((data[start + 4] & 0xff) << 8) | (data[start + 5] & 0xff);
            // The UDP length bounds the payload when it is at least 8 and fits; otherwise the
            // payload runs to the end. A larger claimed length marks the record truncated, e.g. a
            // length of 100 with 60 bytes available.
            int end = udpLen >= 8 && start + udpLen <= length ? start + udpLen : length;
            if (udpLen > 8 && start + udpLen > length) info.truncated = true;
            info.payload = Arrays.copyOfRange(data, start + 8, end);
            return info;
        } else if (protocol == 6) {
            if (start + 20 > length) return null;
            info.protocol = 6;
            info.srcPort = ((data[start] & 0xff) << 8) | (data[start + 1] & 0xff);
            info.dstPort = ((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff);
            // The sequence number is masked to an unsigned 32-bit value.
            info.sequence = PcapngReader.readInt(data, start + 4, false) & 0xffff_ffffL;
            // The data offset is the high nibble in 32-bit words; a header under 20 bytes or past
            // the end rejects the segment, and the payload is everything after the header.
            int headerLen = ((data[start + 12] >> 4) & 0xf) * 4;
            info.flags = data[start + 13] & 0xff;
            if (headerLen < 20 || start + headerLen > length) return null;
            info.payload = Arrays.copyOfRange(data, start + headerLen, length);
            return info;
        }
        return null;
    }
}
